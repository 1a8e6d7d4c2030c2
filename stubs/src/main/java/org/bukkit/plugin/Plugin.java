// Stand-in for the game server's API.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
