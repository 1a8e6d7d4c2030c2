// Stand-in for the game server's API: a player is online until removed, and an operator holds
// every permission while others hold none. Messages go to the server's output as
// "[<player>] <text>", colour codes stripped; particles sent to the player are counted.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final Consumer<String> output;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op = true;
    private int particles;

    public Player(String name, Location location, Consumer<String> output) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.output = output;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        output.accept("[" + name + "] " + ChatColor.stripColor(message));
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() {
        return !isDead();
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count) {
        particles += count;
    }

    public int getParticleCount() {
        return particles;
    }
}
