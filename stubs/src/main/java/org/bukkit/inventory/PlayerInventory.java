// Stand-in for the game server's API: the player holds the last item given to them.
package org.bukkit.inventory;

public class PlayerInventory {
    private ItemStack hand;

    public void addItem(ItemStack... items) {
        hand = items[items.length - 1];
    }

    public ItemStack getItemInMainHand() {
        return hand;
    }
}
