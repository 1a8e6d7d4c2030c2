// Stand-in for the game server's API: a named world holding its blocks and entities in memory.
// A block that was never set is air.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class World {
    private static final BlockData AIR = new BlockData("minecraft:air");
    private final String name;
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), AIR);
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.equals(AIR)) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), data);
        }
    }

    /**
     * A copy, so callers may remove entities while they walk it; removed ones are dropped here.
     */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = new Entity(type, location);
        entities.add(entity);
        return entity;
    }
}
