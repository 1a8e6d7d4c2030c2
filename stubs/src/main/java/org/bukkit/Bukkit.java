// Stand-in for the game server's API: the static entry point, handing each call to the running
// stand-in server.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * This accepts any lowercase name and any key=value pair, unlike the real server, which
     * rejects blocks and properties it does not know.
     */
    private static final Pattern BLOCK_DATA = Pattern.compile(
            "(?:minecraft:)?([a-z0-9_]+)(?:\\[(\\w+=\\w+(?:,\\w+=\\w+)*)?\\])?");
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }

    /**
     * Parses "name" or "minecraft:name[key=value,...]" into its canonical form, with the
     * properties sorted by key. Any other text throws IllegalArgumentException.
     */
    public static BlockData createBlockData(String data) {
        Matcher matcher = BLOCK_DATA.matcher(data);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        Map<String, String> properties = new TreeMap<>();
        if (matcher.group(2) != null) {
            for (String property : matcher.group(2).split(",")) {
                properties.put(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
            }
        }
        StringBuilder canonical = new StringBuilder("minecraft:").append(matcher.group(1));
        if (!properties.isEmpty()) {
            canonical.append('[');
            properties.forEach((key, value) -> canonical.append(key).append('=').append(value).append(','));
            canonical.setCharAt(canonical.length() - 1, ']');
        }
        return new BlockData(canonical.toString());
    }
}
