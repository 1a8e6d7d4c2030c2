package com.bralavan.arenaregen.utils;

import com.bralavan.arenaregen.ArenaRegen;
import com.bralavan.arenaregen.models.Arena;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages the arena.yml metadata file (arena name, pos1, pos2, cooldown, size).
 */
public class ArenaYmlManager {
    private final ArenaRegen plugin;
    private final File arenaYmlFile;
    private YamlConfiguration arenaYml;

    public ArenaYmlManager(ArenaRegen plugin) {
        this.plugin = plugin;
        this.arenaYmlFile = new File(plugin.getDataFolder(), "arena.yml");
        loadArenaYml();
    }

    private void loadArenaYml() {
        if (!arenaYmlFile.exists()) {
            try {
                arenaYmlFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("[ArenaRegen] Failed to create arena.yml: " + e.getMessage());
            }
        }
        // Runs even if creation failed; a missing or unreadable file loads as an empty
        // configuration, so arenaYml is always set after construction.
        arenaYml = YamlConfiguration.loadConfiguration(arenaYmlFile);
    }

    /**
     * Saves arena metadata to arena.yml.
     * Blocks are not stored here.
     */
    public synchronized void saveArenaMetadata(Arena arena) {
        // The arena name is used as a path key, so a '.' in it would nest the entry under extra
        // sections.
        String path = "arenas." + arena.getName();

        Location pos1 = arena.getPos1();
        // A null world is saved as an empty string.
        arenaYml.set(path + ".pos1.world", pos1.getWorld() != null ? pos1.getWorld().getName() : "");
        arenaYml.set(path + ".pos1.x", pos1.getBlockX());
        arenaYml.set(path + ".pos1.y", pos1.getBlockY());
        arenaYml.set(path + ".pos1.z", pos1.getBlockZ());

        Location pos2 = arena.getPos2();
        arenaYml.set(path + ".pos2.world", pos2.getWorld() != null ? pos2.getWorld().getName() : "");
        arenaYml.set(path + ".pos2.x", pos2.getBlockX());
        arenaYml.set(path + ".pos2.y", pos2.getBlockY());
        arenaYml.set(path + ".pos2.z", pos2.getBlockZ());

        // Store auto-regen time as a formatted string (not positive → "disabled")
        int autoRegenTime = arena.getAutoRegenTime();
        if (autoRegenTime > 0) {
            arenaYml.set(path + ".auto-regen-time", TimeUtil.formatTime(autoRegenTime));
        } else {
            arenaYml.set(path + ".auto-regen-time", "disabled");
        }

        arenaYml.set(path + ".fast-regen", arena.isFastRegen());

        // next-reset-time: stored as remaining seconds with "s" suffix
        // e.g. "23s" means next regen fires in 23 seconds
        // "disabled" means no auto-regen scheduled
        long nextReset = arena.getNextResetTime();
        if (nextReset > 0) {
            long currentTime = System.currentTimeMillis();
            long remainingMs = nextReset - currentTime;
            // Remaining time is measured at the moment of saving and goes stale afterwards.
            // Division truncates and a past reset clamps to zero: 23,999 ms left stores "23s",
            // -500 ms stores "0s".
            int remainingSecs = Math.max(0, (int)(remainingMs / 1000L));
            arenaYml.set(path + ".next-reset-time", remainingSecs + "s");
        } else {
            arenaYml.set(path + ".next-reset-time", "disabled");
        }

        // Calculate and store arena size
        long sizeX = Math.abs((long)pos1.getBlockX() - pos2.getBlockX()) + 1;
        long sizeY = Math.abs((long)pos1.getBlockY() - pos2.getBlockY()) + 1;
        long sizeZ = Math.abs((long)pos1.getBlockZ() - pos2.getBlockZ()) + 1;
        long totalBlocks = sizeX * sizeY * sizeZ;
        arenaYml.set(path + ".size", totalBlocks);

        // Store the .arena data file name (just filename, not full path)
        // If dataFile is null, derive the name from the arena name
        arenaYml.set(path + ".data-file",
                arena.getDataFile() != null ? arena.getDataFile().getName()
                        : arena.getName() + ".arena");

        // Store format version
        arenaYml.set(path + ".data-format", "v3-gzip-binary");

        // Store block count
        arenaYml.set(path + ".blocks", arena.getStoredBlockCount());

        // Every save rewrites the whole file, all arenas included.
        saveArenaYml();
    }

    /**
     * Deletes arena metadata from arena.yml.
     */
    public synchronized void deleteArenaMetadata(String arenaName) {
        // Setting null removes the whole arena section with every key under it.
        arenaYml.set("arenas." + arenaName, null);
        saveArenaYml();
    }

    /**
     * Gets arena metadata from arena.yml.
     */
    public synchronized Map<String, Object> getArenaMetadata(String arenaName) {
        String path = "arenas." + arenaName;
        if (!arenaYml.contains(path)) {
            return null;
        }

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("name", arenaName);
        metadata.put("pos1", arenaYml.getConfigurationSection(path + ".pos1").getValues(false));
        metadata.put("pos2", arenaYml.getConfigurationSection(path + ".pos2").getValues(false));
        // The cooldown is stored as the auto-regen time text; "disabled" reads as 0.
        metadata.put("cooldown", Math.max(0, TimeUtil.parseTime(arenaYml.getString(path + ".auto-regen-time", "0"))));
        metadata.put("size", arenaYml.getInt(path + ".size"));
        metadata.put("data-file", arenaYml.getString(path + ".data-file"));

        return metadata;
    }

    /**
     * Java monitors are reentrant, so calls from the synchronized public methods do not block
     * here.
     */
    private synchronized void saveArenaYml() {
        try {
            arenaYml.save(arenaYmlFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[ArenaRegen] Failed to save arena.yml: " + e.getMessage());
        }
    }

    public YamlConfiguration getArenaYml() {
        return arenaYml;
    }
}
