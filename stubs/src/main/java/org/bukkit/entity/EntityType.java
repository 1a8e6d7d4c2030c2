// Stand-in for the game server's API: a few entity kinds, enough to summon and restore.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ZOMBIE,
    PIG,
    ARMOR_STAND
}
