// Stand-in for the game server's API: the clicks the stand-in server makes.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK
}
