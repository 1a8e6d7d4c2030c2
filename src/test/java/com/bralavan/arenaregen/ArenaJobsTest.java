/*
 * Drives the arena commands end to end on the test server from ServerTest: create, save, delete,
 * regen with and without countdown, timers, fast mode, import of older snapshot files, and reload
 * after a restart. Commands go through run, and results are checked in chat output, in arena.yml
 * and in the .arena files of the data folder. countArena's block tally of the test box is compared
 * with CAPTURED to show whether a regen restored it.
 */
package com.bralavan.arenaregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralavan.arenaregen.models.Arena;
import com.bralavan.arenaregen.utils.FastArenaSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ArenaJobsTest extends ServerTest {
    /**
     * Block counts of the 5×5×4 box from 0 60 0 to 4 63 4 as createArena captures it: 24 + 1 + 75
     * = 100 blocks.
     */
    private static final String CAPTURED = "minecraft:air: 24\nminecraft:oak_stairs[facing=east]: 1\nminecraft:stone: 75";

    private YamlConfiguration arenaYml() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "arena.yml"));
    }

    @Test
    void createCapturesTheBoxToItsFileAndArenaYml() throws Exception {
        // The console is refused because only players may create, and alice is refused until both
        // corners are set.
        assertTrue(run("ar create a").contains("Only players can use this command!"));
        assertTrue(run("as alice ar create a").contains("Set both positions first"));
        assertTrue(createArena("a").contains("Arena a created with 100 blocks!"));
        assertTrue(new File(dataFolder(), "arenas/a.arena").isFile());
        assertEquals(100, arenaYml().getInt("arenas.a.blocks"));
        // A timer of 0 is written to arena.yml as the word disabled.
        assertEquals("disabled", arenaYml().getString("arenas.a.auto-regen-time"));

        Path config = dataFolder().toPath().resolve("config.yml");
        // Lowers the size limit to 99, so after reload the same 100-block box is over it and no
        // data file is written.
        Files.writeString(config, Files.readString(config).replace("5000000", "99"));
        run("ar reload");
        String out = createArena("big");
        assertTrue(out.contains("Arena too large! (100 blocks)") && out.contains("Max allowed: 99"), out);
        assertFalse(new File(dataFolder(), "arenas/big.arena").exists());
    }

    @Test
    void saveRecapturesAndKeepsTimerAndFastMode() throws Exception {
        createArena("a");
        // The timer and fast mode are set before the re-save, and the dirt block placed inside the
        // box must be captured by it.
        run("ar settime a 5m", "ar fastregen a on", "setblock 0 60 0 dirt");
        String out = run("tp alice 0 60 0", "as alice ar pos1", "tp alice 4 63 4", "as alice ar pos2", "as alice ar save a");
        assertTrue(out.contains("Arena a updated successfully!"), out);
        // Emptying the box and regenerating brings the dirt back, which shows that save recaptured
        // the blocks rather than keeping the first snapshot.
        run("fill 0 60 0 4 63 4 air", "ar regen a");
        assertTrue(countArena().contains("minecraft:dirt: 1\n"));
        String status = run("ar status a");
        assertTrue(status.contains("Auto-Regen: 5m") && status.contains("FAST MODE"), status);
    }

    @Test
    void deleteRemovesTheArenaItsFileAndItsEntry() throws Exception {
        createArena("a");
        assertTrue(run("ar delete a").contains("Arena a deleted."));
        assertFalse(new File(dataFolder(), "arenas/a.arena").exists());
        assertFalse(arenaYml().contains("arenas.a"));
        assertTrue(run("ar delete a").contains("Arena a not found!"));

        // An imported arena keeps its file's name, which may differ from the arena's.
        createArena("a");
        // After the move and import, the arena is still named a but its file is custom.arena, so
        // delete must find the file through the arena.
        Files.move(new File(dataFolder(), "arenas/a.arena").toPath(), new File(dataFolder(), "arenas/custom.arena").toPath());
        run("ar import custom");
        run("ar delete a");
        assertFalse(new File(dataFolder(), "arenas/custom.arena").exists());
    }

    @Test
    void regenBringsBackBlocksAndEntitiesAfterTheCountdown() throws Exception {
        createArena("a");
        assertEquals(CAPTURED, countArena());
        World world = Bukkit.getWorld("world");
        // Clears all non-player entities so the later entities check shows only what regen spawns.
        world.getEntities().stream().filter(entity -> !(entity instanceof Player)).forEach(Entity::remove);
        run("fill 0 60 0 4 63 4 glass", "summon pig 1 61 1 Intruder");
        assertTrue(run("ar regen a").contains("Regenerating arena a..."));
        assertEquals(CAPTURED, countArena());
        // The summoned pig is gone and only the zombie Bob from the capture is back, at its
        // recorded spot with its name.
        assertEquals("ZOMBIE 2.5 61.0 2.5 Bob", run("entities"));

        run("fill 0 60 0 4 63 4 glass");
        // Ninety ticks cover the broadcasts of 5 down to 1 but end before the sixth timer run at
        // tick 100, so the glass is still there. The next 20 ticks pass it.
        String out = run(90, "ar regen a countdown");
        assertTrue(out.indexOf("regenerates in 5s!") < out.indexOf("regenerates in 1s!"), out);
        assertTrue(countArena().contains("glass"));
        assertTrue(run(20).contains("Arena a has been regenerated!"));
        assertEquals(CAPTURED, countArena());
    }

    @Test
    void listAndStatusDescribeTheArenas() throws Exception {
        assertTrue(run("ar list").contains("No arenas yet"));
        createArena("a");
        String list = run("ar list");
        assertTrue(list.contains("Arena Registry (1)") && list.contains("a │ Interval: Disabled │ Next: N/A"), list);
        String status = run("ar status a");
        assertTrue(status.contains("SLOW MODE") && status.contains("Total Blocks: 100"), status);
        assertTrue(run("ar status b").contains("Arena b not found!"));
    }

    @Test
    void settimeStoresShowsDisablesAndRefusesTimes() throws Exception {
        createArena("a");
        assertTrue(run("ar settime a 1h30m").contains("Arena a now regenerates every 1h 30m."));
        assertEquals("1h 30m", arenaYml().getString("arenas.a.auto-regen-time"));
        // 1h30m is 1 × 3600 + 30 × 60 = 5400 seconds. The yml keeps the formatted text, and the
        // metadata keeps the number.
        assertEquals(5400, ArenaRegen.getInstance().getArenaYmlManager().getArenaMetadata("a").get("cooldown"));
        assertTrue(run("ar settime a 5x").contains("Invalid time format!"));
        assertTrue(run("ar status a").contains("Auto-Regen: 1h 30m"));
        // time is accepted as another name for settime, and 0 turns the timer off.
        assertTrue(run("ar time a 0").contains("Auto-regen disabled for arena a."));
        assertTrue(run("ar status a").contains("Auto-Regen: Disabled"));

        // With a 1-second timer, 130 ticks leave room for a timed regen to run and undo the glass.
        run("ar settime a 1", "fill 0 60 0 4 63 4 glass");
        assertTrue(run(130).contains("Arena a has been regenerated!"));
        assertEquals(CAPTURED, countArena());
    }

    @Test
    void cleartimerStopsTheTimer() throws Exception {
        createArena("a");
        // Cleared before the first timed regen is due.
        assertTrue(run("ar settime a 1", "ar cleartimer a").contains("Auto-regeneration timer disabled for arena a."));
        run(130, "fill 0 60 0 4 63 4 glass");
        assertTrue(countArena().contains("minecraft:glass: 100"));
        assertTrue(run("ar status a").contains("Next Reset: N/A"));
    }

    @Test
    void fastregenSwitchesTheModeAndRefusesOtherWords() throws Exception {
        createArena("a");
        assertTrue(run("ar fastregen a on").contains("FAST MODE ENABLED"));
        // The default is the opposite of the expected value, so a missing key fails the assertion.
        assertTrue(arenaYml().getBoolean("arenas.a.fast-regen", false));
        assertTrue(run("ar fastregen a maybe").contains("Invalid value! Use on or off."));
        assertTrue(run("ar status a").contains("FAST MODE"));
        assertTrue(run("ar fastregen a off").contains("SLOW MODE ENABLED"));
        assertFalse(arenaYml().getBoolean("arenas.a.fast-regen", true));
    }

    @Test
    void resaveKeepsFastModeAndRefreshesAll() throws Exception {
        createArena("a");
        run("ar fastregen a on");
        assertTrue(run("ar resave a").contains("Arena a metadata refreshed!"));
        assertTrue(run("ar status a").contains("FAST MODE"));
        assertTrue(arenaYml().getBoolean("arenas.a.fast-regen", false));
        assertTrue(run("ar resave all").contains("All arena metadata refreshed!"));
    }

    /**
     * Writes a version 1 or 2 snapshot: short offsets from pos1 (1, 70, 1), two gold blocks, and
     * the zombie Bob.
     */
    private void writeOldArena(String name, int version) throws IOException {
        // Layout: version byte, name, two corners (world name, three ints, two floats), an int 0,
        // a boolean only in version 2, then the blocks and the entities.
        new File(dataFolder(), "arenas").mkdirs();
        File file = new File(dataFolder(), "arenas/" + name + ".arena");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeByte(version);
            out.writeUTF(name);
            // Writes corner 1 first, so pos1 is (1,70,1) and pos2 is (0,70,0).
            for (int corner = 1; corner >= 0; corner--) {
                out.writeUTF("world");
                out.writeInt(corner);
                out.writeInt(70);
                out.writeInt(corner);
                out.writeFloat(0);
                out.writeFloat(0);
            }
            out.writeInt(0);
            if (version == 2) {
                out.writeBoolean(true);
            }
            out.writeInt(2);
            // Offsets (0,0,0) and (-1,0,-1) from pos1 put the gold blocks at (1,70,1) and
            // (0,70,0).
            for (int offset = 0; offset >= -1; offset--) {
                out.writeShort(offset);
                out.writeShort(0);
                out.writeShort(offset);
                out.writeUTF("minecraft:gold_block");
            }
            out.writeInt(1);
            out.writeUTF("ZOMBIE");
            out.writeUTF("world");
            out.writeInt(1);
            out.writeInt(70);
            out.writeInt(1);
            out.writeFloat(0);
            out.writeFloat(0);
            out.writeUTF("Bob");
        }
    }

    /**
     * Reads just the leading version byte, which import rewrites.
     */
    private int version(String name) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(
                new File(dataFolder(), "arenas/" + name + ".arena"))))) {
            return in.readByte();
        }
    }

    @Test
    void importConvertsOldFilesRegistersAndRegeneratesThem() throws Exception {
        assertTrue(run("ar import nothing").contains("No arena snapshot files found for import."));
        writeOldArena("one", 1);
        // Importing rewrites the file as version 3, and the zombie's name survives the conversion.
        assertTrue(run("ar import one").contains("Converted: 1, already optimized: 0, failed: 0"));
        assertEquals(3, version("one"));
        assertEquals("Bob", FastArenaSerializer.loadArena(new File(dataFolder(), "arenas/one.arena"), "world")
                .getOriginalEntities().get(0).serializedData);
        writeOldArena("two", 2);
        run("ar settime one 5m");
        // all converts only two; one is already at version 3 and is counted as already optimized.
        assertTrue(run("ar import all").contains("Converted: 1, already optimized: 1, failed: 0"));
        assertEquals(3, version("two"));
        // The true boolean that only the version 2 file carries shows up as fast mode.
        assertTrue(run("ar status two").contains("FAST MODE"));
        assertTrue(run("ar status one").contains("Auto-Regen: 5m"));
        run("ar regen one");
        // The 2×2 area holds the two gold blocks on its diagonal and air in the other two spots.
        assertEquals("minecraft:air: 2\nminecraft:gold_block: 2", run("count 0 70 0 1 70 1"));
    }

    @Test
    void arenasLoadAgainAfterARestartAndFilesWithoutAnEntryAreRecovered() throws Exception {
        createArena("a");
        createArena("elsewhere");
        run("ar settime a 1h30m", "ar fastregen a on");
        // With the server stopped, arena.yml and the data folder are edited directly before the
        // restart.
        server.stop();
        // An arena in a world that isn't loaded stays out rather than being bound to another.
        YamlConfiguration yml = arenaYml();
        yml.set("arenas.elsewhere.pos1.world", "nether");
        yml.set("arenas.elsewhere.pos2.world", "nether");
        yml.save(new File(dataFolder(), "arena.yml"));
        World world = Bukkit.getWorld("world");
        Location spot = new Location(world, 10, 70, 10);
        // A one-block diamond arena whose file has no arena.yml entry, to be found at startup.
        FastArenaSerializer.saveArena(new Arena("orphan", spot, spot, Map.of(spot, Bukkit.createBlockData("diamond_block")),
                new ArrayList<>(), 0, false), new File(dataFolder(), "arenas/orphan.arena"));

        // Cleared so the log check sees only the restart's output.
        output.clear();
        startServer();
        assertTrue(output.contains("INFO [ArenaRegen] [ArenaRegen] Recovered arena metadata from file: orphan.arena"));
        String status = run("ar status a");
        assertTrue(status.contains("Auto-Regen: 1h 30m") && status.contains("FAST MODE"), status);
        assertTrue(arenaYml().contains("arenas.orphan"));
        assertTrue(run("ar status elsewhere").contains("Arena elsewhere not found!"));
        run("ar regen a", "ar regen orphan");
        assertEquals(CAPTURED, countArena());
        // The arena recovered from its file alone regenerates like the others.
        assertEquals("minecraft:diamond_block: 1", run("count 10 70 10 10 70 10"));
    }
}
