/*
 * Tracks a two-corner block selection for each player made with a named blaze rod. Left-clicking a
 * block stores corner one and right-clicking stores corner two. Once both exist, a repeating task
 * redraws the outline with particles for a configured time. Corners and tasks live in three maps
 * keyed by player UUID. Other code reads corners through getPos1/getPos2 and resets them with
 * clearSelection, which the quit handler also calls.
 */
package com.bralavan.arenaregen.listeners;

import com.bralavan.arenaregen.ArenaRegen;
import com.bralavan.arenaregen.utils.ParticleUtil;
import com.bralavan.arenaregen.utils.SchedulerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class WandListener implements Listener {

    private final ArenaRegen plugin;
    /**
     * pos1 and pos2 are filled independently, so either corner may exist without the other, and a
     * new click replaces the stored corner.
     */
    private final Map<UUID, Location> pos1 = new HashMap<>();
    private final Map<UUID, Location> pos2 = new HashMap<>();
    /**
     * Holds at most one outline task per player, because showSelectionOutline cancels any previous
     * task before storing a new one.
     */
    private final Map<UUID, BukkitTask> particleTasks = new HashMap<>();

    public WandListener(ArenaRegen plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWandUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        ItemStack item = event.getItem();
        
        // Check if player is holding the wand (Blaze Rod with display name)
        if (item == null || item.getType() != Material.BLAZE_ROD) return;
        if (!item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return;
        
        String displayName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
        // The check uses contains on the colour-stripped name, so extra text around the phrase
        // still counts as the wand.
        if (!displayName.contains("Arena Regen Wand")) return;
        
        // Check permission
        if (!player.hasPermission("arenaregen.use")) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou don't have permission to use this!"));
            return;
        }
        
        // The click is cancelled only after the wand and permission checks pass, so the block is
        // not broken or used; clicks on air are also cancelled but set nothing.
        event.setCancelled(true);
        Location clickedLocation = event.getClickedBlock() != null ? event.getClickedBlock().getLocation() : null;
        
        if (clickedLocation == null) return;

        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            pos1.put(playerId, clickedLocation);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aPosition 1 set! &8(&e" + clickedLocation.getBlockX() + "&7, &e" + clickedLocation.getBlockY() + "&7, &e" + clickedLocation.getBlockZ() + "&8)"));
            
            // The outline is redrawn only when the other corner is already set.
            if (pos2.containsKey(playerId)) {
                showSelectionOutline(player);
            }
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            pos2.put(playerId, clickedLocation);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aPosition 2 set! &8(&e" + clickedLocation.getBlockX() + "&7, &e" + clickedLocation.getBlockY() + "&7, &e" + clickedLocation.getBlockZ() + "&8)"));
            
            if (pos1.containsKey(playerId)) {
                showSelectionOutline(player);
            }
        }
    }

    private void showSelectionOutline(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Cancel existing particle task
        if (particleTasks.containsKey(playerId)) {
            particleTasks.get(playerId).cancel();
            particleTasks.remove(playerId);
        }

        // Check if selection particles are enabled
        if (!plugin.getConfig().getBoolean("selection-particles.enabled", true)) {
            return;
        }

        Location p1 = pos1.get(playerId);
        Location p2 = pos2.get(playerId);
        
        if (p1 == null || p2 == null) return;
        
        // Update interval in ticks, duration in seconds
        int updateInterval = Math.max(1, plugin.getConfig().getInt("selection-particles.update-interval", 20));
        int duration = plugin.getConfig().getInt("selection-particles.duration", 60);
        // With the defaults, 60 s * 20 ticks / 20-tick interval gives 60 redraws; an interval of 5
        // gives 240. Integer division drops remainders, and a duration of 0 or less gives 0 runs,
        // so the task stops on its first tick.
        int totalRuns = (duration * 20) / updateInterval;
        
        // Show initial message
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSelection outline displayed! &8(&7showing for &e" + duration + "s&8)"));
        
        // Schedule particle task
        final int[] runs = {0};
        // The task first runs after 1 tick and then every updateInterval ticks. p1 and p2 are
        // captured here, so later corner changes only show through a new task.
        BukkitTask task = SchedulerUtil.runTaskTimer(plugin, () -> {
            if (runs[0] >= totalRuns || !player.isOnline()) {
                // The task cancels itself through the map. The entry is stored right after
                // scheduling, before the first run one tick later.
                BukkitTask t = particleTasks.get(playerId);
                if (t != null) {
                    t.cancel();
                    particleTasks.remove(playerId);
                }
                return;
            }
            
            ParticleUtil.showSelectionOutline(player, p1, p2);
            runs[0]++;
        }, 1L, updateInterval);
        
        particleTasks.put(playerId, task);
    }

    public Location getPos1(Player player) {
        return pos1.get(player.getUniqueId());
    }

    public Location getPos2(Player player) {
        return pos2.get(player.getUniqueId());
    }

    public void clearSelection(Player player) {
        UUID playerId = player.getUniqueId();
        pos1.remove(playerId);
        pos2.remove(playerId);
        
        // remove returns the task, so a later self-cancelling tick finds no entry and does
        // nothing.
        BukkitTask task = particleTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the selection on quit keeps the maps from holding players who are no longer
        // online.
        clearSelection(event.getPlayer());
    }
}
