/*
 * Keeps the loaded arenas in memory by name, saves their settings through the plugin's arena YAML
 * manager, and runs each arena's periodic regeneration as a repeating scheduler task. At load,
 * entries in arena.yml become arenas first. Any .arena file those entries don't claim is then read
 * for its header to recover an arena. Registering an arena by any of these routes starts its timer
 * when its auto-regen time is positive. startAutoRegen and stopAutoRegen keep the task map and the
 * next-run map in step, and the display getters read the next-run map for countdowns. Snapshot
 * import converts files off the main thread and registers the results back on it.
 */
package com.bralavan.arenaregen.managers;

import com.bralavan.arenaregen.ArenaRegen;
import com.bralavan.arenaregen.models.Arena;
import com.bralavan.arenaregen.utils.FastArenaSerializer;
import com.bralavan.arenaregen.utils.SchedulerUtil;
import com.bralavan.arenaregen.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

public class ArenaManager {
    private final ArenaRegen plugin;
    /**
     * Registered arenas keyed by arena name; a concurrent map because saveArenasInternal may
     * iterate it on an async task while the main thread changes it.
     */
    private final Map<String, Arena> arenas;
    /**
     * Running auto-regen timer per arena name; an entry exists only while that arena's timer is
     * scheduled.
     */
    private final Map<String, BukkitTask> regenTasks;
    /**
     * Epoch milliseconds of each arena's next scheduled regeneration, present only for arenas with
     * a running timer; a missing entry makes the countdown getters report "N/A" or 0.
     */
    private final Map<String, Long> nextRegenTime;
    private final File arenasFolder;

    public ArenaManager(ArenaRegen plugin) {
        this.plugin = plugin;
        this.arenas = new ConcurrentHashMap<>();
        this.regenTasks = new ConcurrentHashMap<>();
        this.nextRegenTime = new ConcurrentHashMap<>();
        this.arenasFolder = new File(plugin.getDataFolder(), "arenas");
        
        if (!this.arenasFolder.exists()) {
            this.arenasFolder.mkdirs();
        }
    }

    /**
     * Registers or replaces an arena under its name, giving it a default data file named after it
     * when it has none. Any existing timer for that name is cancelled first so a replaced arena
     * never keeps two tasks. Blocks held in memory are cleared only after the metadata is saved.
     */
    public void createArena(Arena arena) {
        stopAutoRegen(arena.getName());
        if (arena.getDataFile() == null) {
            arena.setDataFile(getArenaFile(arena.getName()));
        }
        arenas.put(arena.getName(), arena);
        plugin.getArenaYmlManager().saveArenaMetadata(arena);
        arena.clearOriginalBlocksFromMemory();
        
        if (arena.getAutoRegenTime() > 0) {
            startAutoRegen(arena);
        }
    }

    /**
     * Default data file for a name, e.g. "spawn" gives arenas/spawn.arena; imported or recovered
     * arenas may point elsewhere.
     */
    public File getArenaFile(String arenaName) {
        return new File(arenasFolder, arenaName + ".arena");
    }

    public void deleteArena(String name) {
        // Does nothing unless the arena is registered. The file is the arena's own data file,
        // which for an imported arena may be named otherwise than the arena.
        Arena arena = arenas.remove(name);
        if (arena != null) {
            stopAutoRegen(name);
            
            File arenaFile = arena.getDataFile();
            if (arenaFile.exists()) {
                arenaFile.delete();
            }
            
            plugin.getArenaYmlManager().deleteArenaMetadata(name);
        }
    }

    public Arena getArena(String name) {
        return arenas.get(name);
    }

    public Map<String, Arena> getArenas() {
        // Read-only view backed by the live map, so later registrations show through it.
        return Collections.unmodifiableMap(arenas);
    }

    public boolean arenaExists(String name) {
        return arenas.containsKey(name);
    }

    public Set<String> getArenaNames() {
        // Sorted copy, so callers get names in alphabetical order and are unaffected by later
        // changes.
        return new TreeSet<>(arenas.keySet());
    }

    /**
     * Unknown names are ignored silently.
     */
    public void regenerateArena(String name, boolean withCountdown) {
        Arena arena = arenas.get(name);
        if (arena != null) {
            arena.regenerate(withCountdown);
        }
    }

    public void setArenaRegenTime(String name, int time) {
        setAutoRegenTime(name, time);
    }

    /**
     * Persists the new period, then restarts the timer so the new period and a fresh name-derived
     * offset take effect; a time of 0 or less leaves the arena with no timer. saveArenas queues an
     * async save of every arena, while this arena's own metadata is also written at once on the
     * calling thread.
     */
    public void setAutoRegenTime(String name, int time) {
        Arena arena = arenas.get(name);
        if (arena != null) {
            arena.setAutoRegenTime(time);
            saveArenas();
            plugin.getArenaYmlManager().saveArenaMetadata(arena);
            
            stopAutoRegen(name);
            if (time > 0) {
                startAutoRegen(arena);
            }
        }
    }

    public void setFastRegen(String name, boolean fast) {
        Arena arena = arenas.get(name);
        if (arena != null) {
            arena.setFastRegen(fast);
            saveArenas();
            plugin.getArenaYmlManager().saveArenaMetadata(arena);
        }
    }

    private void startAutoRegen(Arena arena) {
        // Guard so callers can pass any arena; a zero period would also make the modulo below
        // divide by zero.
        if (arena.getAutoRegenTime() <= 0) return;

        // Cancels any earlier task for this name so repeated calls never stack timers.
        stopAutoRegen(arena.getName());

        // First run is delayed by an offset derived from the arena name
        long initialDelay = Math.abs(arena.getName().hashCode() % arena.getAutoRegenTime());
        // Bukkit scheduling is in ticks at 20 per second, so a 300-second period becomes 6000
        // ticks.
        long period = arena.getAutoRegenTime() * 20L;
        // The offset lies in 0..period-1 seconds because the remainder is taken before Math.abs;
        // e.g. a remainder of -47 for a 300s period gives a first run after 47s (940 ticks). A
        // remainder of 0 runs the first regeneration at once.
        long ticksInitialDelay = initialDelay * 20L;
        
        long nextRegen = System.currentTimeMillis() + (initialDelay * 1000L);
        nextRegenTime.put(arena.getName(), nextRegen);
        // Backdates the last-regen time one full period before the first run, so time since last
        // regen reads as if the previous cycle had just finished; with a 47s offset and 300s
        // period it starts at 253s ago.
        arena.setLastRegenTime(nextRegen - (arena.getAutoRegenTime() * 1000L));
        plugin.getArenaYmlManager().saveArenaMetadata(arena);

        plugin.getLogger().info("[ArenaRegen] Auto-regen starting for '" + arena.getName() + 
            "' - First in " + initialDelay + "s, then every " + arena.getAutoRegenTime() + "s");

        BukkitTask task = SchedulerUtil.runTaskTimer(plugin, () -> {
            // The next-run time is stored before regenerating, so countdowns already point one
            // period ahead while this regeneration is still running.
            long newNextRegen = System.currentTimeMillis() + (arena.getAutoRegenTime() * 1000L);
            nextRegenTime.put(arena.getName(), newNextRegen);
            
            arena.regenerate(true);
            arena.setLastRegenTime(System.currentTimeMillis());
            plugin.getArenaYmlManager().saveArenaMetadata(arena);
        }, ticksInitialDelay, period);

        regenTasks.put(arena.getName(), task);
        plugin.getLogger().info("[ArenaRegen] Timer task registered for '" + arena.getName() + "'");
    }

    private void stopAutoRegen(String name) {
        // Removing before cancelling means a second call finds nothing and does nothing.
        BukkitTask task = regenTasks.remove(name);
        if (task != null) {
            task.cancel();
        }
        nextRegenTime.remove(name);
    }

    /**
     * Cancels every timer but leaves the arenas registered; they get no timer back until something
     * calls startAutoRegen for them.
     */
    public void stopAllAutoRegen() {
        for (BukkitTask task : regenTasks.values()) {
            task.cancel();
        }
        regenTasks.clear();
        nextRegenTime.clear();
    }

    /**
     * Returns "N/A" when no timer is scheduled and "Ready" once the due time has passed. Otherwise
     * the remainder is truncated to whole seconds, e.g. 90500 ms left is formatted as 90 seconds.
     */
    public String getCooldown(String name) {
        Long nextRegen = nextRegenTime.get(name);
        if (nextRegen == null) {
            return "N/A";
        }
        
        long remaining = nextRegen - System.currentTimeMillis();
        if (remaining <= 0) {
            return "Ready";
        }
        
        return TimeUtil.formatTime((int) (remaining / 1000L));
    }

    public String getRegenTime(String name) {
        Arena arena = arenas.get(name);
        if (arena == null) return "N/A";
        
        int seconds = arena.getAutoRegenTime();
        return seconds > 0 ? TimeUtil.formatTime(seconds) : "Disabled";
    }

    /**
     * Unlike getCooldown, this tells an unknown arena ("N/A") apart from one with auto-regen off
     * ("Disabled"). An arena with a positive time but no scheduled timer still gives "N/A".
     */
    public String getNextResetFormatted(String name) {
        Long nextRegen = nextRegenTime.get(name);
        if (nextRegen == null) {
            Arena arena = arenas.get(name);
            if (arena == null) return "N/A";
            if (arena.getAutoRegenTime() <= 0) return "Disabled";
            return "N/A";
        }
        
        long remaining = nextRegen - System.currentTimeMillis();
        if (remaining <= 0) {
            return "Ready";
        }
        
        return TimeUtil.formatTime((int) (remaining / 1000L));
    }

    /**
     * Gives 0 for an unknown arena, no timer or a passed due time, so callers can't tell these
     * apart by the result.
     */
    public long getNextResetSeconds(String name) {
        Long nextRegen = nextRegenTime.get(name);
        if (nextRegen == null) return 0;
        
        long remaining = nextRegen - System.currentTimeMillis();
        if (remaining <= 0) return 0;
        
        return (remaining / 1000L);
    }

    public String getArenaSize(String name) {
        Arena arena = arenas.get(name);
        if (arena == null) return "N/A";
        // Grouped with the default locale's separator, e.g. 1234567 becomes "1,234,567" in an
        // English locale.
        return String.format("%,d", arena.getStoredBlockCount());
    }

    public String getArenaFastRegenStatus(String name) {
        Arena arena = arenas.get(name);
        if (arena == null) return "N/A";
        return arena.isFastRegen() ? "Enabled" : "Disabled";
    }

    public String getArenaStatus(String name) {
        Arena arena = arenas.get(name);
        if (arena == null) return "N/A";
        // Reports the configured time only; an arena can show "Active" while its timer is stopped.
        return arena.getAutoRegenTime() > 0 ? "Active" : "Manual";
    }

    public String getTimeSinceLastRegen(String name) {
        Arena arena = arenas.get(name);
        if (arena == null) return "N/A";
        
        // Arenas without a timer get their last-regen time set to the load or import moment, so
        // this counts from then until a regeneration updates it.
        long elapsed = System.currentTimeMillis() - arena.getLastRegenTime();
        // Values under a second, including negative ones, read as "Just now".
        if (elapsed < 1000) return "Just now";
        
        return TimeUtil.formatTime((int) (elapsed / 1000L)) + " ago";
    }

    /**
     * Two passes share loadedArenas: the arena.yml pass records every name it handles, and the
     * file scan then only reads .arena files whose stem or header name is not yet in that set.
     * Each entry is wrapped in its own try, so one bad entry is counted and logged without
     * stopping the rest.
     */
    public void loadArenas() {
        ConfigurationSection arenasSection = plugin.getArenaYmlManager().getArenaYml().getConfigurationSection("arenas");
        Set<String> loadedArenas = new HashSet<>();
        // Only logs; the file scan below still runs and can recover arenas from .arena files
        // alone.
        if (arenasSection == null || arenasSection.getKeys(false).isEmpty()) {
            plugin.getLogger().info("[ArenaRegen] No arena metadata found to load");
        }

        long totalStartTime = System.currentTimeMillis();
        int loaded = 0;
        int errors = 0;
        int recovered = 0;

        if (arenasSection != null) {
            for (String name : arenasSection.getKeys(false)) {
                try {
                    String basePath = "arenas." + name;
                    // An arena whose stored world isn't loaded is skipped, its entry and file kept:
                    // readLocation and the header would bind it to another world, which it would
                    // then regenerate over. Marked as loaded, the file scan below leaves it too.
                    String worldName = plugin.getArenaYmlManager().getArenaYml().getString(basePath + ".pos1.world", "");
                    if (!worldName.isEmpty() && Bukkit.getWorld(worldName) == null) {
                        errors++;
                        loadedArenas.add(name);
                        plugin.getLogger().warning("[ArenaRegen] Arena '" + name + "' is in world '" + worldName + "', which is not loaded");
                        continue;
                    }
                    Location pos1 = readLocation(basePath + ".pos1");
                    Location pos2 = readLocation(basePath + ".pos2");
                    // The data-file key defaults to the entry name plus ".arena", e.g. entry
                    // "spawn" reads arenas/spawn.arena.
                    String fileName = plugin.getArenaYmlManager().getArenaYml().getString(basePath + ".data-file", name + ".arena");
                    File arenaFile = new File(arenasFolder, fileName);

                    // When the stored positions can't be bound to a world, the file header
                    // supplies the arena instead, and the arena.yml timer and mode are then laid
                    // over it.
                    if (pos1 == null || pos2 == null || pos1.getWorld() == null || pos2.getWorld() == null) {
                        Arena recoveredArena = loadArenaHeader(arenaFile);
                        if (recoveredArena == null) {
                            errors++;
                            plugin.getLogger().warning("[ArenaRegen] Arena '" + name + "' has invalid world reference and could not be recovered from file");
                            continue;
                        }

                        applyYmlSettings(recoveredArena, basePath);
                        registerLoadedArena(recoveredArena);
                        // Recorded under the header's name, which may differ from the arena.yml
                        // key.
                        loadedArenas.add(recoveredArena.getName());
                        loaded++;
                        recovered++;
                        continue;
                    }
                    
                    Arena arena = new Arena(name, pos1, pos2);
                    int autoRegenTime = TimeUtil.parseTime(plugin.getArenaYmlManager().getArenaYml().getString(basePath + ".auto-regen-time", "0"));
                    arena.setAutoRegenTime(Math.max(0, autoRegenTime));
                    arena.setFastRegen(plugin.getArenaYmlManager().getArenaYml().getBoolean(basePath + ".fast-regen", false));
                    // Reads the blocks key, falls back to the size key, and uses 0 when neither
                    // exists.
                    arena.setStoredBlockCount(plugin.getArenaYmlManager().getArenaYml().getInt(basePath + ".blocks", plugin.getArenaYmlManager().getArenaYml().getInt(basePath + ".size", 0)));
                    arena.setDataFile(arenaFile);
                    // startAutoRegen overwrites this when the arena has a timer.
                    arena.setLastRegenTime(System.currentTimeMillis());

                    registerLoadedArena(arena);
                    loadedArenas.add(arena.getName());
                    loaded++;
                } catch (Exception e) {
                    errors++;
                    plugin.getLogger().warning("[ArenaRegen] Failed to load metadata for '" + name + "': " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // listFiles returns null when the folder can't be read, which the null check below covers.
        File[] arenaFiles = arenasFolder.listFiles((dir, name) -> name.endsWith(".arena"));
        if (arenaFiles != null) {
            for (File arenaFile : arenaFiles) {
                // The name the file would have if made by getArenaFile, e.g. "spawn.arena" gives
                // "spawn".
                String expectedName = arenaFile.getName().substring(0, arenaFile.getName().length() - ".arena".length());
                if (loadedArenas.contains(expectedName)) {
                    continue;
                }

                Arena recoveredArena = loadArenaHeader(arenaFile);
                // A readable header whose name is already registered is ignored without counting
                // an error; only unreadable files count as errors.
                if (recoveredArena != null && !loadedArenas.contains(recoveredArena.getName())) {
                    registerLoadedArena(recoveredArena);
                    // Writing the recovered metadata lets the next load find this arena in the
                    // first pass.
                    plugin.getArenaYmlManager().saveArenaMetadata(recoveredArena);
                    loadedArenas.add(recoveredArena.getName());
                    loaded++;
                    recovered++;
                    plugin.getLogger().info("[ArenaRegen] Recovered arena metadata from file: " + arenaFile.getName());
                } else if (recoveredArena == null) {
                    errors++;
                }
            }
        }

        long totalTime = System.currentTimeMillis() - totalStartTime;
        plugin.getLogger().info("[ArenaRegen] Loaded " + loaded + " arenas in " + totalTime + "ms" +
            (recovered > 0 ? " (" + recovered + " recovered)" : "") +
            (errors > 0 ? " (" + errors + " errors)" : ""));
    }

    /**
     * Registers only the header-level settings; no block data is read here.
     */
    private void registerLoadedArena(Arena arena) {
        arenas.put(arena.getName(), arena);
        if (arena.getAutoRegenTime() > 0) {
            startAutoRegen(arena);
        }
    }

    /**
     * arena.yml's timer and mode, where the entry at basePath holds them, win over those an arena
     * took from its file header, which settime and fastregen don't rewrite. A negative or
     * unparsable-to-negative time is clamped to 0, which disables auto-regen.
     */
    private void applyYmlSettings(Arena arena, String basePath) {
        arena.setAutoRegenTime(Math.max(0, TimeUtil.parseTime(
            plugin.getArenaYmlManager().getArenaYml().getString(basePath + ".auto-regen-time", String.valueOf(arena.getAutoRegenTime())))));
        arena.setFastRegen(plugin.getArenaYmlManager().getArenaYml().getBoolean(basePath + ".fast-regen", arena.isFastRegen()));
    }

    /**
     * Returns null for a missing file, a file that can't be read, or one whose header names no
     * available world. Each failure is logged except the missing file. The default world name is
     * passed to the serializer as a fallback for the header's world.
     */
    private Arena loadArenaHeader(File arenaFile) {
        if (arenaFile == null || !arenaFile.exists()) {
            return null;
        }

        try {
            FastArenaSerializer.ArenaMetadata metadata = FastArenaSerializer.readMetadata(
                arenaFile,
                getDefaultWorldName()
            );

            if (metadata.getPos1().getWorld() == null || metadata.getPos2().getWorld() == null) {
                plugin.getLogger().warning("[ArenaRegen] Arena file '" + arenaFile.getName() + "' has no available world");
                return null;
            }

            Arena arena = new Arena(metadata.getName(), metadata.getPos1(), metadata.getPos2());
            arena.setAutoRegenTime(Math.max(0, metadata.getAutoRegenTime()));
            arena.setFastRegen(metadata.isFastRegen());
            arena.setStoredBlockCount(metadata.getBlockCount());
            arena.setDataFile(arenaFile);
            arena.setLastRegenTime(System.currentTimeMillis());
            return arena;
        } catch (Exception e) {
            plugin.getLogger().warning("[ArenaRegen] Could not read arena file '" + arenaFile.getName() + "': " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Picks the stored world, else the default world name, else the first loaded world, so null is
     * returned only when no world is loaded at all. Missing coordinates read as 0.
     */
    private Location readLocation(String path) {
        String worldName = plugin.getArenaYmlManager().getArenaYml().getString(path + ".world");
        World world = worldName != null ? Bukkit.getWorld(worldName) : null;
        if (world == null) world = Bukkit.getWorld(getDefaultWorldName());
        if (world == null && !Bukkit.getWorlds().isEmpty()) world = Bukkit.getWorlds().get(0);
        if (world == null) return null;
        int x = plugin.getArenaYmlManager().getArenaYml().getInt(path + ".x");
        int y = plugin.getArenaYmlManager().getArenaYml().getInt(path + ".y");
        int z = plugin.getArenaYmlManager().getArenaYml().getInt(path + ".z");
        return new Location(world, x, y, z);
    }

    private String getDefaultWorldName() {
        // Falls back to "world" only when no world is loaded.
        if (!Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().get(0).getName();
        }
        return "world";
    }

    public void saveArenas() {
        // Runs the save on an async task and returns at once; saveArenasSync does the same work on
        // the calling thread.
        SchedulerUtil.runTaskAsync(plugin, () -> saveArenasInternal());
    }

    public void saveArenasSync() {
        saveArenasInternal();
    }

    /**
     * Target "all" (any case) takes every .arena file in the folder; any other target is an arena
     * name mapped to its default file. Timers for the affected arenas are stopped before the files
     * are read or rewritten on the async task.
     */
    public void importArenaSnapshots(CommandSender sender, String target) {
        File[] files;
        if (target.equalsIgnoreCase("all")) {
            files = arenasFolder.listFiles((dir, name) -> name.endsWith(".arena"));
        } else {
            files = new File[] { getArenaFile(target) };
        }

        // A single named file that doesn't exist is rejected here, before any timer is stopped.
        if (files == null || files.length == 0 || (files.length == 1 && !files[0].exists())) {
            sender.sendMessage("§cNo arena snapshot files found for import.");
            return;
        }

        if (target.equalsIgnoreCase("all")) {
            stopAllAutoRegen();
        } else {
            stopAutoRegen(target);
        }

        sender.sendMessage("§7Importing §e" + files.length + " §7arena snapshot file(s) to the new format...");

        String fallbackWorldName = getDefaultWorldName();
        // The batch size comes from import.blocks-per-batch, default 50000, and is raised to at
        // least 1000; e.g. 500 becomes 1000. Both this and the fallback world name are read before
        // leaving the main thread.
        int blocksPerBatch = Math.max(1000, plugin.getConfig().getInt("import.blocks-per-batch", 50000));
        SchedulerUtil.runTaskAsync(plugin, () -> {
            int imported = 0;
            int skipped = 0;
            int failed = 0;

            List<ImportedArena> importedArenas = new ArrayList<>();

            for (File file : files) {
                if (file == null || !file.exists()) {
                    failed++;
                    continue;
                }

                try {
                    FastArenaSerializer.ArenaMetadata metadata = FastArenaSerializer.readMetadata(file, fallbackWorldName);
                    // Files already in the latest format are not rewritten but are still
                    // registered below, counted as skipped.
                    if (metadata.isLatestFormat()) {
                        skipped++;
                        importedArenas.add(new ImportedArena(file, metadata));
                        continue;
                    }

                    metadata = FastArenaSerializer.convertToLatestFormat(file, fallbackWorldName, blocksPerBatch);
                    importedArenas.add(new ImportedArena(file, metadata));
                    imported++;
                } catch (Exception e) {
                    failed++;
                    plugin.getLogger().warning("[ArenaRegen] Failed to import '" + file.getName() + "': " + e.getMessage());
                }
            }

            // Copies into effectively final locals so the main-thread lambda can capture the
            // counts.
            final int finalImported = imported;
            final int finalSkipped = skipped;
            final int finalFailed = failed;

            // Registration runs back on the main thread, where the arena map, timers and arena.yml
            // are updated.
            SchedulerUtil.runTask(plugin, () -> {
                for (ImportedArena importedArena : importedArenas) {
                    FastArenaSerializer.ArenaMetadata metadata = importedArena.metadata;
                    stopAutoRegen(metadata.getName());
                    Arena arena = new Arena(metadata.getName(), metadata.getPos1(), metadata.getPos2());
                    arena.setAutoRegenTime(Math.max(0, metadata.getAutoRegenTime()));
                    arena.setFastRegen(metadata.isFastRegen());
                    // Laid over the header values so arena.yml's timer and mode win, as at load.
                    applyYmlSettings(arena, "arenas." + metadata.getName());
                    arena.setStoredBlockCount(metadata.getBlockCount());
                    // Keeps the file the snapshot was read from, which need not match the arena's
                    // name.
                    arena.setDataFile(importedArena.file);
                    arena.setLastRegenTime(System.currentTimeMillis());
                    // Registered under the header's name, replacing any arena already held under
                    // it.
                    arenas.put(arena.getName(), arena);
                    plugin.getArenaYmlManager().saveArenaMetadata(arena);
                    if (arena.getAutoRegenTime() > 0) {
                        startAutoRegen(arena);
                    }
                }

                if (sender != null) {
                    sender.sendMessage("Arena import complete. Converted: " + finalImported + ", already optimized: " + finalSkipped + ", failed: " + finalFailed);
                    return;
                }
                sender.sendMessage("§aArena import complete. §7Imported: §e" + finalImported + "§7, Failed: §c" + finalFailed);
            });
        });
    }

    /**
     * Pairs each processed file with its header so the main-thread step knows which file each
     * arena came from.
     */
    private static class ImportedArena {
        private final File file;
        private final FastArenaSerializer.ArenaMetadata metadata;

        private ImportedArena(File file, FastArenaSerializer.ArenaMetadata metadata) {
            this.file = file;
            this.metadata = metadata;
        }
    }

    /**
     * Saves each arena on its own so one failure is logged and counted without stopping the rest.
     * Iterating the concurrent map never throws ConcurrentModificationException, but it may miss
     * arenas added during the loop.
     */
    private void saveArenasInternal() {
        int saved = 0;
        int errors = 0;
        long totalStartTime = System.currentTimeMillis();

        for (Arena arena : arenas.values()) {
            try {
                plugin.getArenaYmlManager().saveArenaMetadata(arena);
                saved++;
            } catch (Exception e) {
                errors++;
                plugin.getLogger().severe("[ArenaRegen] Failed to save metadata for '" + arena.getName() + "': " + e.getMessage());
                e.printStackTrace();
            }
        }

        long totalTime = System.currentTimeMillis() - totalStartTime;
        plugin.getLogger().info("[ArenaRegen] Saved " + saved + " arenas in " + totalTime + "ms" + 
            (errors > 0 ? " (" + errors + " errors)" : ""));
    }
}
