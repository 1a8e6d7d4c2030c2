// Stand-in for the game server's API: only the particle the plug-in uses.
package org.bukkit;

public enum Particle {
    FLAME
}
