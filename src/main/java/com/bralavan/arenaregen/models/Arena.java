/*
 * Models one arena as an inclusive block box and runs its two long jobs, capture and regeneration,
 * as main-thread tasks that reschedule themselves each tick. saveOriginalBlocks streams the box
 * into a snapshot writer in tick-sized slices and then records storedBlockCount. restore reads the
 * same file back in batches sized from that count, then replaces the entities and stamps
 * lastRegenTime, which getNextResetTime counts from. Entity capture is synchronous and held in
 * memory. State shared between ticks lives in one-element arrays captured by the lambdas.
 */
package com.bralavan.arenaregen.models;

import com.bralavan.arenaregen.ArenaRegen;
import com.bralavan.arenaregen.managers.ConfigManager;
import com.bralavan.arenaregen.utils.FastArenaSerializer;
import com.bralavan.arenaregen.utils.SchedulerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * A cuboid between two corners (block coordinates, inclusive). Its blocks live in the data file;
 * the non-player entities found at capture are kept in memory only.
 */
public class Arena {
    // Capture work per tick, so a large arena does not stall the server in one go.
    private static final int CAPTURE_BLOCKS_PER_TICK = 50000;
    /**
     * The countdown timer first runs at once and then every 20 ticks. So 5 gives broadcasts of 5
     * down to 1, and the restore comes on the sixth run, about five seconds after the start.
     */
    private static final int COUNTDOWN_SECONDS = 5;

    private final String name;
    private final Location pos1;
    private final Location pos2;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    /**
     * Here this map is only read to seed storedBlockCount and emptied by
     * clearOriginalBlocksFromMemory. Capture writes to dataFile, not into this map.
     */
    private final Map<Location, BlockData> originalBlocks;
    private final List<EntityData> originalEntities;
    /**
     * Both capture and restore open this file when they start, so it has to be set before either
     * runs.
     */
    private File dataFile;
    private int autoRegenTime;
    private boolean fastRegen;
    /**
     * Starts at construction time, so without a setter call the first timed regen falls
     * autoRegenTime seconds after the object was built.
     */
    private long lastRegenTime;
    /**
     * Drives the restore batch size. It is replaced by the full volume only when a capture
     * completes.
     */
    private int storedBlockCount;

    public Arena(String name, Location pos1, Location pos2) {
        this(name, pos1, pos2, new HashMap<>(), new ArrayList<>(), 0, false);
    }

    public Arena(String name, Location pos1, Location pos2, Map<Location, BlockData> originalBlocks,
                 List<EntityData> originalEntities, int autoRegenTime, boolean fastRegen) {
        this.name = name;
        this.pos1 = pos1;
        this.pos2 = pos2;
        // Corners are normalised so either order works. For example, pos1 (4,63,4) and pos2
        // (0,60,0) give x 0..4, y 60..63 and z 0..4.
        this.minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        this.minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        this.minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        this.maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        this.maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        this.maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());
        this.originalBlocks = originalBlocks;
        this.originalEntities = originalEntities;
        this.autoRegenTime = autoRegenTime;
        this.fastRegen = fastRegen;
        this.storedBlockCount = originalBlocks.size();
        this.lastRegenTime = System.currentTimeMillis();
    }

    /**
     * Streams every block of the box to the data file, at most CAPTURE_BLOCKS_PER_TICK a tick.
     * onDone runs only once the file is complete; after an I/O error the old file stays.
     */
    public void saveOriginalBlocks(Runnable onDone) {
        // The box is read from pos1's world. A 5×4×5 box gives sizeX 5, sizeZ 5 and volume 100.
        World world = pos1.getWorld();
        int sizeX = maxX - minX + 1;
        int sizeZ = maxZ - minZ + 1;
        // The command caps the volume at max-arena-size, far below the int range.
        int volume = (int) ((long) sizeX * (maxY - minY + 1) * sizeZ);
        FastArenaSerializer.SnapshotWriter writer;
        try {
            // The writer is opened before any block is read. If opening fails, no task is
            // scheduled and onDone never runs.
            writer = FastArenaSerializer.createSnapshotWriter(this, dataFile, volume);
        } catch (IOException e) {
            ArenaRegen.getInstance().getLogger().severe("[ArenaRegen] Failed to save arena '" + name + "': " + e.getMessage());
            return;
        }

        // Block i of the box: x varies fastest, then z, then y.
        int[] next = {0};
        // One-element arrays let the lambda advance its index and reschedule itself across ticks.
        Runnable[] chunk = new Runnable[1];
        chunk[0] = () -> {
            try {
                int end = Math.min(volume, next[0] + CAPTURE_BLOCKS_PER_TICK);
                for (; next[0] < end; next[0]++) {
                    // Worked example with sizeX 5 and sizeZ 5, index 37: x = minX + 37 % 5 = minX
                    // + 2, z = minZ + 7 % 5 = minZ + 2, y = minY + 37 / 25 = minY + 1.
                    int x = minX + next[0] % sizeX;
                    int z = minZ + (next[0] / sizeX) % sizeZ;
                    int y = minY + next[0] / (sizeX * sizeZ);
                    // pos1 is passed along with every block as its reference point.
                    writer.writeBlock(new Location(world, x, y, z), world.getBlockAt(x, y, z).getBlockData(), pos1);
                }
                // A volume of 120000 takes three runs of 50000, 50000 and 20000 blocks, each on a
                // later tick.
                if (next[0] < volume) {
                    SchedulerUtil.runTask(ArenaRegen.getInstance(), chunk[0]);
                    return;
                }
                // Called only after the last block is written. onDone and the count update follow
                // it.
                writer.complete();
            } catch (IOException e) {
                ArenaRegen.getInstance().getLogger().severe("[ArenaRegen] Failed to save arena '" + name + "': " + e.getMessage());
                // After a write error the writer is closed, storedBlockCount keeps its old value,
                // and onDone is not run.
                closeQuietly(writer);
                return;
            }
            storedBlockCount = volume;
            onDone.run();
        };
        SchedulerUtil.runTask(ArenaRegen.getInstance(), chunk[0]);
    }

    /**
     * Records the non-player entities inside the box, with their custom names.
     */
    public void saveOriginalEntities(Runnable onDone) {
        // Cleared first, so capturing again replaces the list rather than adding to it.
        originalEntities.clear();
        for (Entity entity : entitiesInside()) {
            String customName = entity.getCustomName();
            // A missing custom name is stored as an empty string, which restoreEntities reads as
            // "no name".
            originalEntities.add(new EntityData(entity.getType(), entity.getLocation(), customName != null ? customName : ""));
        }
        onDone.run();
    }

    /**
     * With a countdown, broadcasts the seconds left from COUNTDOWN_SECONDS down to 1, then
     * restores.
     */
    public void regenerate(boolean withCountdown) {
        if (!withCountdown) {
            restore();
            return;
        }
        int[] secondsLeft = {COUNTDOWN_SECONDS};
        BukkitTask[] countdown = new BukkitTask[1];
        countdown[0] = SchedulerUtil.runTaskTimer(ArenaRegen.getInstance(), () -> {
            if (secondsLeft[0] == 0) {
                // The timer is cancelled before the restore so that it cannot fire again and start
                // a second restore.
                countdown[0].cancel();
                restore();
                return;
            }
            broadcast("regen-countdown", String.valueOf(secondsLeft[0]));
            secondsLeft[0]--;
        }, 0L, 20L);
    }

    /**
     * Sets the blocks from the data file one batch a tick, touching only blocks that differ, then
     * puts the recorded entities back.
     */
    private void restore() {
        ArenaRegen plugin = ArenaRegen.getInstance();
        FastArenaSerializer.ArenaFileReader reader;
        try {
            // If the file cannot be opened, nothing is changed, no message is broadcast, and
            // lastRegenTime stays as it was.
            reader = FastArenaSerializer.openBlockReader(dataFile, Bukkit.getWorlds().get(0).getName());
        } catch (IOException e) {
            plugin.getLogger().warning("[ArenaRegen] Cannot regenerate arena '" + name + "': " + e.getMessage());
            return;
        }

        // Larger arenas get larger batches, within the ranges that status and fastregen print.
        int batchSize = fastRegen
                ? Math.min(30000, Math.max(5000, storedBlockCount / 20))
                : Math.min(3000, Math.max(500, storedBlockCount / 100));
        // Kept for the whole regen and handed to every createBlockData call, so later batches can
        // reuse entries built by earlier ones.
        Map<String, BlockData> cache = new HashMap<>();
        Runnable[] batch = new Runnable[1];
        batch[0] = () -> {
            try {
                // batchSize examples: a slow 100-block arena gives max(500, 1) = 500 blocks a
                // tick, and a fast one gives 5000. At 1,000,000 blocks, slow is capped at 3000 and
                // fast at 30000.
                for (FastArenaSerializer.SavedBlock saved : reader.readBatch(batchSize)) {
                    Block block = saved.getLocation().getBlock();
                    BlockData data = saved.createBlockData(cache);
                    // Blocks that already match are skipped. The false argument sets the block
                    // without applying physics, so neighbours are not updated mid-restore.
                    if (!block.getBlockData().equals(data)) {
                        block.setBlockData(data, false);
                    }
                }
                if (reader.hasMoreBlocks()) {
                    SchedulerUtil.runTask(plugin, batch[0]);
                    return;
                }
                reader.close();
            } catch (IOException | IllegalArgumentException e) {
                plugin.getLogger().warning("[ArenaRegen] Regeneration of arena '" + name + "' stopped: " + e.getMessage());
                closeQuietly(reader);
                return;
            }
            restoreEntities();
            // Stamped when the last batch is done, so the next timed reset counts from the end of
            // this regen.
            lastRegenTime = System.currentTimeMillis();
            broadcast("regen-complete", "");
        };
        SchedulerUtil.runTask(plugin, batch[0]);
    }

    private void restoreEntities() {
        // Every non-player entity now inside the box is removed first, including ones that arrived
        // after capture, before the recorded ones are spawned.
        for (Entity entity : entitiesInside()) {
            entity.remove();
        }
        for (EntityData data : originalEntities) {
            Entity entity = data.location.getWorld().spawnEntity(data.location, data.type);
            if (!data.serializedData.isEmpty()) {
                entity.setCustomName(data.serializedData);
            }
        }
    }

    /**
     * The non-player entities whose block lies inside the box.
     */
    private List<Entity> entitiesInside() {
        List<Entity> inside = new ArrayList<>();
        // Scans every entity in pos1's world and compares block coordinates against the inclusive
        // bounds. Players are always left out.
        for (Entity entity : pos1.getWorld().getEntities()) {
            Location location = entity.getLocation();
            if (!(entity instanceof Player)
                    && location.getBlockX() >= minX && location.getBlockX() <= maxX
                    && location.getBlockY() >= minY && location.getBlockY() <= maxY
                    && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ) {
                inside.add(entity);
            }
        }
        return inside;
    }

    /**
     * The prefix message is prepended, {arena} and {time} are filled in, and & colour codes are
     * translated. The countdown passes the seconds left; completion passes an empty time.
     */
    private void broadcast(String key, String time) {
        ConfigManager messages = ArenaRegen.getInstance().getConfigManager();
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', messages.getMessage("prefix")
                + messages.getMessage(key).replace("{arena}", name).replace("{time}", time)));
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // The error that led here has been logged already.
        }
    }

    public String getName() {
        return name;
    }

    public Location getPos1() {
        return pos1;
    }

    public Location getPos2() {
        return pos2;
    }

    public File getDataFile() {
        return dataFile;
    }

    public void setDataFile(File dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Seconds between timed regens; 0 means off.
     */
    public int getAutoRegenTime() {
        return autoRegenTime;
    }

    public void setAutoRegenTime(int autoRegenTime) {
        this.autoRegenTime = autoRegenTime;
    }

    public boolean isFastRegen() {
        return fastRegen;
    }

    public void setFastRegen(boolean fastRegen) {
        this.fastRegen = fastRegen;
    }

    public long getLastRegenTime() {
        return lastRegenTime;
    }

    public void setLastRegenTime(long lastRegenTime) {
        this.lastRegenTime = lastRegenTime;
    }

    /**
     * Epoch ms of the next timed regen, or 0 when auto-regen is off.
     */
    public long getNextResetTime() {
        // Example: autoRegenTime 300 and lastRegenTime 1,000,000 give 1,300,000.
        return autoRegenTime > 0 ? lastRegenTime + autoRegenTime * 1000L : 0;
    }

    public int getStoredBlockCount() {
        return storedBlockCount;
    }

    public void setStoredBlockCount(int storedBlockCount) {
        this.storedBlockCount = storedBlockCount;
    }

    public Map<Location, BlockData> getOriginalBlocks() {
        return originalBlocks;
    }

    public List<EntityData> getOriginalEntities() {
        return originalEntities;
    }

    public void clearOriginalBlocksFromMemory() {
        originalBlocks.clear();
    }

    /**
     * One captured entity; serializedData holds its custom name, empty when it has none.
     */
    public static class EntityData {
        public final EntityType type;
        public final Location location;
        public final String serializedData;

        public EntityData(EntityType type, Location location, String serializedData) {
            this.type = type;
            this.location = location;
            this.serializedData = serializedData;
        }
    }
}
