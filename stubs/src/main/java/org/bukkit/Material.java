// Stand-in for the game server's API: only the item the plug-in uses.
package org.bukkit;

public enum Material {
    BLAZE_ROD
}
