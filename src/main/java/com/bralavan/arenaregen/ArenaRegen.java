package com.bralavan.arenaregen;

import com.bralavan.arenaregen.commands.ArenaRegenCommand;
import com.bralavan.arenaregen.listeners.WandListener;
import com.bralavan.arenaregen.managers.ArenaManager;
import com.bralavan.arenaregen.managers.ConfigManager;
import com.bralavan.arenaregen.placeholders.ArenaRegenPlaceholders;
import com.bralavan.arenaregen.utils.ArenaYmlManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the managers, wires the command and listeners, and loads the saved arenas.
 */
public class ArenaRegen extends JavaPlugin {

    // The arena model has no plugin in its constructor, so it reaches the plugin through here.
    private static ArenaRegen instance;

    private ConfigManager configManager;
    private ArenaYmlManager arenaYmlManager;
    private ArenaManager arenaManager;
    private WandListener wandListener;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // The yml manager comes before the arena manager, which reads it when loading.
        configManager = new ConfigManager(this);
        arenaYmlManager = new ArenaYmlManager(this);
        arenaManager = new ArenaManager(this);
        wandListener = new WandListener(this);
        ArenaRegenCommand command = new ArenaRegenCommand(this);

        getCommand("arenaregen").setExecutor(command);
        getCommand("arenaregen").setTabCompleter(command);
        // The command is a listener too: it drops a quitting player's corners.
        getServer().getPluginManager().registerEvents(wandListener, this);
        getServer().getPluginManager().registerEvents(command, this);

        // PlaceholderAPI is a soft dependency, so the expansion is registered only when it is
        // installed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ArenaRegenPlaceholders(this).register();
        }

        arenaManager.loadArenas();
    }

    @Override
    public void onDisable() {
        // Timers stop first, so no regen starts while the metadata is written.
        if (arenaManager != null) {
            arenaManager.stopAllAutoRegen();
            arenaManager.saveArenasSync();
        }
    }

    public static ArenaRegen getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ArenaYmlManager getArenaYmlManager() {
        return arenaYmlManager;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public WandListener getWandListener() {
        return wandListener;
    }
}
