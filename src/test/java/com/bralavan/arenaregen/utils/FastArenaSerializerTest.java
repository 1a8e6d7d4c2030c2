/*
 * Saves one arena with FastArenaSerializer and reads it back, checking each field. The arena holds
 * a stone block, a stair with two properties, a zombie named Bob facing yaw 90, an auto-regen time
 * of 300 and fast regen on. The saved file is then cut to half its bytes, and later overwritten
 * with plain text. Each of those loads must fail with IOException instead of giving a partial
 * arena.
 */
package com.bralavan.arenaregen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralavan.arenaregen.models.Arena;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class FastArenaSerializerTest {
    @TempDir
    File folder;

    @Test
    void savedArenaLoadsBackAndCorruptFilesThrowIOException() throws IOException {
        // The server resolves the world names stored in the file.
        new StandInServer(folder, line -> { });
        World world = Bukkit.getWorld("world");
        Map<Location, BlockData> blocks = new HashMap<>();
        blocks.put(new Location(world, 5, 64, 5), Bukkit.createBlockData("minecraft:stone"));
        // The properties are written with half before facing. The loaded map is compared with this
        // one, so both sides must hold the text that createBlockData makes, which sorts properties
        // by key.
        blocks.put(new Location(world, 3, 66, 7), Bukkit.createBlockData("oak_stairs[half=top,facing=west]"));
        Location zombieAt = new Location(world, 4, 65, 6, 90, 0);
        Arena arena = new Arena("round", new Location(world, 5, 64, 5), new Location(world, 3, 66, 7), blocks,
                List.of(new Arena.EntityData(EntityType.ZOMBIE, zombieAt, "Bob")), 300, true);
        File file = new File(folder, "round.arena");
        FastArenaSerializer.saveArena(arena, file);

        Arena loaded = FastArenaSerializer.loadArena(file, "world");
        assertEquals("round", loaded.getName());
        // Map equality goes through Location.equals, which compares worlds by identity. Every
        // loaded location must therefore point at the same World object that
        // Bukkit.getWorld("world") gave above.
        assertEquals(blocks, loaded.getOriginalBlocks());
        assertEquals(300, loaded.getAutoRegenTime());
        assertTrue(loaded.isFastRegen());
        Arena.EntityData zombie = loaded.getOriginalEntities().get(0);
        // The three fields are put into lists so one assertion compares them. The location carries
        // yaw 90 and pitch 0, so both angles must survive the save.
        assertEquals(List.of(EntityType.ZOMBIE, zombieAt, "Bob"), List.of(zombie.type, zombie.location, zombie.serializedData));

        byte[] saved = Files.readAllBytes(file.toPath());
        File corrupt = new File(folder, "corrupt.arena");
        // This keeps the valid start of a real snapshot and drops the rest, which tests a file
        // that ends in the middle of its data.
        Files.write(corrupt.toPath(), Arrays.copyOf(saved, saved.length / 2));
        assertThrows(IOException.class, () -> FastArenaSerializer.loadArena(corrupt, "world"));
        Files.writeString(corrupt.toPath(), "not a snapshot");
        assertThrows(IOException.class, () -> FastArenaSerializer.loadArena(corrupt, "world"));
    }
}
