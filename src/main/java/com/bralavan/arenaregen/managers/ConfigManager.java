package com.bralavan.arenaregen.managers;

import com.bralavan.arenaregen.ArenaRegen;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds messages.yml. config.yml itself is read through the plugin's getConfig().
 */
public class ConfigManager {
    private final ArenaRegen plugin;
    private final File messagesFile;
    private YamlConfiguration messages;

    public ConfigManager(ArenaRegen plugin) {
        this.plugin = plugin;
        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        loadMessages();
    }

    private void loadMessages() {
        // The jar's copy is written out only when the file is absent, so edits are kept.
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Callers also pass literal texts instead of keys. A text that is not a key comes back as
     * written.
     */
    public String getMessage(String key) {
        return messages.getString(key, key);
    }

    public void reload() {
        plugin.reloadConfig();
        loadMessages();
    }
}
