// Stand-in for the game server's plug-in loading: reads plugin.yml through the plug-in's class
// loader, creates its main class and hands it its server, name, data folder, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Each command of plugin.yml goes into commandMap under its name and its aliases.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder, Handler logHandler,
                                  Map<String, PluginCommand> commandMap) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml found");
            }
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        plugin.dataFolder.mkdirs();
        plugin.classLoader = loader;
        // A plain named logger that sends records only to the given handler, where Bukkit gives
        // each plug-in a PluginLogger that prefixes messages with its name.
        plugin.logger = Logger.getLogger(plugin.name);
        plugin.logger.setUseParentHandlers(false);
        for (Handler old : plugin.logger.getHandlers()) {
            plugin.logger.removeHandler(old);
        }
        plugin.logger.addHandler(logHandler);
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        commands.forEach((commandName, properties) -> {
            PluginCommand command = new PluginCommand(commandName);
            plugin.commands.put(commandName, command);
            commandMap.put(commandName, command);
            for (String alias : (List<String>) properties.getOrDefault("aliases", List.of())) {
                commandMap.put(alias, command);
            }
        });
        // Logged on load, before the server calls onEnable, where Bukkit logs this line when it
        // enables the plug-in.
        plugin.logger.info("Enabling " + plugin.name + " v" + description.get("version"));
        return plugin;
    }
}
