/*
 * Runs the /arenaregen command, its tab completion and the cleanup when a player quits. onCommand
 * lowercases the first argument and hands it to one private handler per subcommand, after checking
 * that player-only actions come from a Player and that enough arguments were given; storing,
 * regenerating and timing arenas all go through the plugin's arena manager. Selection corners are
 * kept per player UUID in two maps, and the wand listener's corners take priority over them when
 * an arena is created or saved. Setting both command corners starts a repeating particle task,
 * tracked in a third map so it can be cancelled. Creating or saving snapshots blocks and then
 * entities through nested callbacks, and only the innermost callback registers the arena and
 * clears the selection.
 */
package com.bralavan.arenaregen.commands;

import com.bralavan.arenaregen.ArenaRegen;
import com.bralavan.arenaregen.models.Arena;
import com.bralavan.arenaregen.utils.ParticleUtil;
import com.bralavan.arenaregen.utils.SchedulerUtil;
import com.bralavan.arenaregen.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class ArenaRegenCommand implements CommandExecutor, TabCompleter, Listener {

    private final ArenaRegen plugin;
    /**
     * Corner 1 per player, recorded by setpos1 and used by create and save only when the wand
     * listener has no corner 1 for that player; clearSelection removes it.
     */
    private final Map<UUID, Location> pos1;
    private final Map<UUID, Location> pos2;
    /**
     * At most one outline task per player, because showSelectionOutline cancels and removes any
     * earlier entry before it stores a new one; quitting, creating or saving cancels it too.
     */
    private final Map<UUID, BukkitTask> particleTasks;

    public ArenaRegenCommand(ArenaRegen plugin) {
        this.plugin = plugin;
        this.pos1 = new HashMap<>();
        this.pos2 = new HashMap<>();
        this.particleTasks = new HashMap<>();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, help is shown rather than reading args[0], which would not exist.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands match in any case, and aliases such as pos1 and setpos1
        // fall through to the same handler. Every path returns true, including the early usage
        // returns, so Bukkit never prints the command's registered usage text.
        switch (args[0].toLowerCase()) {
            case "help":
                sendHelp(sender);
                break;
            case "reload":
                reloadConfig(sender);
                break;
            case "pos1":
            case "setpos1":
                // Corners come from the sender's own location, so console senders are rejected
                // before the cast to Player.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(getMessage("&cOnly players can use this command!"));
                    return true;
                }
                setPosition((Player) sender, 1);
                break;
            case "pos2":
            case "setpos2":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(getMessage("&cOnly players can use this command!"));
                    return true;
                }
                setPosition((Player) sender, 2);
                break;
            case "create":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(getMessage("&cOnly players can use this command!"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen create <name>"));
                    return true;
                }
                createArena((Player) sender, args[1]);
                break;
            case "save":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(getMessage("&cOnly players can use this command!"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen save <name>"));
                    return true;
                }
                saveArena((Player) sender, args[1]);
                break;
            case "delete":
                if (args.length < 2) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen delete <name>"));
                    return true;
                }
                deleteArena(sender, args[1]);
                break;
            case "regen":
            case "regenerate":
                if (args.length < 2) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen regen <name>"));
                    return true;
                }
                // Only a third argument equal to "countdown", in any case, turns the countdown on;
                // a missing or different third argument regenerates without one.
                boolean withCountdown = args.length > 2 && args[2].equalsIgnoreCase("countdown");
                regenerateArena(sender, args[1], withCountdown);
                break;
            case "list":
                listArenas(sender);
                break;
            case "status":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: &e/arenaregen status <arena>"));
                    return true;
                }
                showArenaStatus(sender, args[1]);
                break;
            case "time":
            case "settime":
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: &e/arenaregen settime <arena> <time>"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Example: &e30s&7, &e5m&7, &e1h30m"));
                    return true;
                }
                setArenaTime(sender, args[1], args[2]);
                break;
            case "cleartimer":
                if (args.length < 2) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen cleartimer <arena>"));
                    return true;
                }
                clearArenaTimer(sender, args[1]);
                break;
            case "fastregen":
                if (args.length < 3) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen fastregen <arena> <on|off>"));
                    return true;
                }
                setFastRegen(sender, args[1], args[2]);
                break;
            case "resave":
            case "upgrade":
                if (args.length < 2) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen resave <arena|all>"));
                    return true;
                }
                resaveArenas(sender, args[1]);
                break;
            case "import":
            case "oldimport":
                if (args.length < 2) {
                    sender.sendMessage(getMessage("&cUsage: /arenaregen import <arena|all>"));
                    return true;
                }
                // The manager gets the raw second argument and the sender, so a single name and
                // "all" are both handled and reported there.
                plugin.getArenaManager().importArenaSnapshots(sender, args[1]);
                break;
            case "wand":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(getMessage("&cOnly players can use this command!"));
                    return true;
                }
                giveWand((Player) sender);
                break;
            // Unknown subcommands show help instead of an error.
            default:
                sendHelp(sender);
        }
        return true;
    }

    /**
     * The whole help text goes out as a single message, with its lines separated by newline
     * characters.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n" +
                "&6&lArenaRegen &8│ &7Commands\n" +
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n" +
                "&e/arenaregen setpos1 &8│ &7Set position 1\n" +
                "&e/arenaregen setpos2 &8│ &7Set position 2\n" +
                "&e/arenaregen create <name> &8│ &7Create arena\n" +
                "&e/arenaregen save <name> &8│ &7Update arena\n" +
                "&e/arenaregen delete <name> &8│ &7Delete arena\n" +
                "&e/arenaregen regen <name> &8│ &7Regenerate\n" +
                "&e/arenaregen settime <arena> <time> &8│ &7Auto-regen\n" +
                "&e/arenaregen cleartimer <arena> &8│ &7Disable timer\n" +
                "&e/arenaregen fastregen <arena> <on|off> &8│ &7Speed\n" +
                "&e/arenaregen import <arena|all> &8│ &7Convert old files\n" +
                "&e/arenaregen resave <arena|all> &8│ &7Upgrade\n" +
                "&e/arenaregen status <arena> &8│ &7Arena info\n" +
                "&e/arenaregen list &8│ &7Show arenas\n" +
                "&e/arenaregen wand &8│ &7Selection tool\n" +
                "&e/arenaregen reload &8│ &7Reload config\n" +
                "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"
        ));
    }

    /**
     * The corner is the player's current standing location, not a targeted block. Any position
     * value other than 1 stores corner 2.
     */
    private void setPosition(Player player, int position) {
        Location loc = player.getLocation();
        UUID playerId = player.getUniqueId();

        if (position == 1) {
            pos1.put(playerId, loc);
            player.sendMessage(getMessage("position-set").replace("{pos}", "1"));
        } else {
            pos2.put(playerId, loc);
            player.sendMessage(getMessage("position-set").replace("{pos}", "2"));
        }

        // Show particle outline if both positions are set
        if (pos1.containsKey(playerId) && pos2.containsKey(playerId)) {
            showSelectionOutline(player);
        }
    }

    private void createArena(Player player, String name) {
        UUID playerId = player.getUniqueId();
        
        // Check for positions from wand first, then from old command method
        Location loc1 = plugin.getWandListener().getPos1(player);
        Location loc2 = plugin.getWandListener().getPos2(player);
        
        // If wand positions aren't set, check old positions
        if (loc1 == null) loc1 = pos1.get(playerId);
        if (loc2 == null) loc2 = pos2.get(playerId);

        if (loc1 == null || loc2 == null) {
            player.sendMessage(getMessage("select-positions"));
            return;
        }

        // A null world on corner 1 is rejected here, before the world comparison would dereference
        // it.
        if (loc1.getWorld() == null || !loc1.getWorld().equals(loc2.getWorld())) {
            player.sendMessage(getMessage("&cBoth positions must be in the same world!"));
            return;
        }

        // Calculate arena size
        long sizeX = Math.abs((long)loc1.getBlockX() - loc2.getBlockX()) + 1;
        long sizeY = Math.abs((long)loc1.getBlockY() - loc2.getBlockY()) + 1;
        long sizeZ = Math.abs((long)loc1.getBlockZ() - loc2.getBlockZ()) + 1;
        long totalBlocks = sizeX * sizeY * sizeZ;
        
        // Check size limits
        long maxBlocks = plugin.getConfig().getLong("max-arena-size", 5000000);
        if (totalBlocks > maxBlocks) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cArena too large! &8(&7" + totalBlocks + " blocks&8)"));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cMax allowed: &e" + maxBlocks));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&7Select smaller area or edit config"));
            return;
        }
        
        // Warn on large arenas
        if (totalBlocks > 1000000) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&6Warning: Large arena &8(&7" + totalBlocks + " blocks&8)"));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&7This may take 30+ seconds"));
        } else if (totalBlocks > 100000) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&7Large arena: &e" + totalBlocks + " blocks"));
        }
        
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&7Creating arena &e" + name + "&7..."));

        // startTime covers the whole create, including building the Arena, while blockStartTime
        // below times the block snapshot alone.
        long startTime = System.currentTimeMillis();
        Arena arena = new Arena(name, loc1, loc2);
        // The data file is set before any snapshot starts, so both save steps have it.
        arena.setDataFile(plugin.getArenaManager().getArenaFile(name));

        // Save blocks, then entities
        long blockStartTime = System.currentTimeMillis();
        // Above 50,000 blocks the player is told the blocks are processed in chunks.
        if (totalBlocks > 50000) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&7Processing &e" + totalBlocks + " &7blocks in chunks..."));
        }
        // Entities are saved only in the callback after blocks finish, and the arena is registered
        // only after both, so the manager never holds a half-captured arena.
        arena.saveOriginalBlocks(() -> {
            long blockDuration = System.currentTimeMillis() - blockStartTime;
            arena.saveOriginalEntities(() -> {
                long totalDuration = System.currentTimeMillis() - startTime;
                
                plugin.getArenaManager().createArena(arena);
                player.sendMessage(getMessage("arena-created")
                    .replace("{arena}", name)
                    .replace("{blocks}", String.valueOf(totalBlocks)));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&8▪ &7Saved &e" + totalBlocks + " &7blocks in &e" + blockDuration + "ms &8(&7total: &e" + totalDuration + "ms&8)"));
                
                // Show auto-regen info if enabled
                int regenTime = arena.getAutoRegenTime();
                if (regenTime > 0) {
                    String formattedTime = TimeUtil.formatTime(regenTime);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getConfigManager().getMessage("prefix") + "&7Auto-regen enabled: &e" + formattedTime));
                }
                
                // Clear selection after arena is created
                clearSelection(player);
                plugin.getWandListener().clearSelection(player);
                clearParticleOutline(player);
            });
        });
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8» &7Selection cleared and outline removed"));
    }

    private void saveArena(Player player, String name) {
        UUID playerId = player.getUniqueId();
        
        // Check for positions from wand first, then from old command method
        Location loc1 = plugin.getWandListener().getPos1(player);
        Location loc2 = plugin.getWandListener().getPos2(player);
        
        // If wand positions aren't set, check old positions
        if (loc1 == null) loc1 = pos1.get(playerId);
        if (loc2 == null) loc2 = pos2.get(playerId);

        // Corner lookup follows the same rule as create: the wand first, then the command maps,
        // per corner.
        if (loc1 == null || loc2 == null) {
            player.sendMessage(getMessage("select-positions"));
            return;
        }

        if (!loc1.getWorld().equals(loc2.getWorld())) {
            player.sendMessage(getMessage("&cBoth positions must be in the same world!"));
            return;
        }

        // Existence is checked before snapshotting, so isUpdate reflects the arena list when the
        // command ran, and it later picks the "updated" or "saved" wording.
        boolean isUpdate = plugin.getArenaManager().arenaExists(name);
        
        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
            "&7Saving arena &e" + name + "&7..."));
        
        Arena arena = new Arena(name, loc1, loc2);
        arena.setDataFile(plugin.getArenaManager().getArenaFile(name));

        // If updating existing arena, preserve auto-regen settings
        if (isUpdate) {
            Arena existing = plugin.getArenaManager().getArena(name);
            arena.setAutoRegenTime(existing.getAutoRegenTime());
            arena.setFastRegen(existing.isFastRegen());
        }

        // Save blocks, then entities
        arena.saveOriginalBlocks(() -> {
            arena.saveOriginalEntities(() -> {
                // The new snapshot is handed to the manager under the same name, only after both
                // blocks and entities are captured.
                plugin.getArenaManager().createArena(arena);
                if (isUpdate) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        "&aArena &e" + name + " &aupdated successfully!"));
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        "&aArena &e" + name + " &asaved successfully!"));
                }
                // Clear selection after arena is saved
                clearSelection(player);
                plugin.getWandListener().clearSelection(player);
                clearParticleOutline(player);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "&8» &7Selection cleared and outline removed"));
            });
        });
    }

    /**
     * The existence check comes first, so an unknown name gets arena-not-found and the manager's
     * delete is never called with it.
     */
    private void deleteArena(CommandSender sender, String name) {
        if (!plugin.getArenaManager().arenaExists(name)) {
            sender.sendMessage(getMessage("arena-not-found").replace("{arena}", name));
            return;
        }

        plugin.getArenaManager().deleteArena(name);
        sender.sendMessage(getMessage("arena-deleted").replace("{arena}", name));
    }

    private void regenerateArena(CommandSender sender, String name, boolean withCountdown) {
        if (!plugin.getArenaManager().arenaExists(name)) {
            sender.sendMessage(getMessage("arena-not-found").replace("{arena}", name));
            return;
        }

        // The start message is sent right after the hand-off; the manager decides whether a
        // countdown runs before any blocks change.
        plugin.getArenaManager().regenerateArena(name, withCountdown);
        sender.sendMessage(getMessage("regen-started").replace("{arena}", name));
    }

    private void listArenas(CommandSender sender) {
        // The names are copied into a new list, so the emptiness check and the count in the header
        // use that snapshot.
        List<String> arenas = new ArrayList<>(plugin.getArenaManager().getArenaNames());
        if (arenas.isEmpty()) {
            sender.sendMessage(getMessage("no-arenas"));
            return;
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&7&m━━━━━━━━&r &6Arena Registry &8(&e" + arenas.size() + "&8) &7&m━━━━━━━━"));
        
        for (String arenaName : arenas) {
            // The interval and next-reset texts are formatted strings from the manager, one pair
            // for each arena line.
            String regenTime = plugin.getArenaManager().getRegenTime(arenaName);
            String cooldown = plugin.getArenaManager().getCooldown(arenaName);
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8▪ &e" + arenaName + " &8│ &7Interval: &e" + regenTime + " &8│ &7Next: &e" + cooldown));
        }
    }

    private void showArenaStatus(CommandSender sender, String arenaName) {
        if (!plugin.getArenaManager().arenaExists(arenaName)) {
            sender.sendMessage(getMessage("arena-not-found").replace("{arena}", arenaName));
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(arenaName);
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8&m━━━━━━━━━━━━━━&r &6Arena Status &8&m━━━━━━━━━━━━━━"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8  &7Arena: &e" + arenaName));
        // The blocks-per-tick ranges are fixed text chosen only by the fast-regen flag, not
        // measured values.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8  &7Mode: " + (arena.isFastRegen() ? "&a&lFAST MODE &8(&75000-30k blocks/tick&8)" : "&7&lSLOW MODE &8(&7500-3k blocks/tick&8)")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8  &7Auto-Regen: &e" + plugin.getArenaManager().getRegenTime(arenaName)));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8  &7Next Reset: &e" + plugin.getArenaManager().getCooldown(arenaName)));
        // The block count comes from the stored snapshot, not from recomputing the corner box.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8  &7Total Blocks: &e" + arena.getStoredBlockCount()));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
    }

    private void setArenaTime(CommandSender sender, String arenaName, String timeStr) {
        if (!plugin.getArenaManager().arenaExists(arenaName)) {
            sender.sendMessage(getMessage("arena-not-found").replace("{arena}", arenaName));
            return;
        }

        // A negative result from parseTime counts as unparseable input. Zero is a valid result,
        // and it turns auto-regen off.
        int seconds = TimeUtil.parseTime(timeStr);
        if (seconds < 0) {
            sender.sendMessage(getMessage("invalid-time"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Valid: &e30s&7, &e5m&7, &e1h&7, &e2h30m&7, or just &e90"));
            return;
        }

        // The manager stores the time before any reply, so the messages report what was saved.
        plugin.getArenaManager().setArenaRegenTime(arenaName, seconds);
        
        if (seconds == 0) {
            sender.sendMessage(getMessage("time-disabled").replace("{arena}", arenaName));
        } else {
            String formattedTime = TimeUtil.formatTime(seconds);
            sender.sendMessage(getMessage("time-set")
                .replace("{arena}", arenaName)
                .replace("{time}", formattedTime));
        }
    }

    private void clearArenaTimer(CommandSender sender, String arenaName) {
        if (!plugin.getArenaManager().arenaExists(arenaName)) {
            sender.sendMessage(getMessage("arena-not-found").replace("{arena}", arenaName));
            return;
        }

        // This has the same effect as settime with 0, but sends a fixed confirmation instead of
        // the time-disabled message.
        plugin.getArenaManager().setArenaRegenTime(arenaName, 0);
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&8[&6ArenaRegen&8] &aAuto-regeneration timer &cdisabled &afor arena &e" + arenaName + "&a."));
    }

    private void setFastRegen(CommandSender sender, String arenaName, String toggle) {
        if (!plugin.getArenaManager().arenaExists(arenaName)) {
            sender.sendMessage(getMessage("arena-not-found").replace("{arena}", arenaName));
            return;
        }

        boolean enabled;
        // Three words turn fast mode on and three turn it off, compared in any case. Anything else
        // is rejected before the manager is called, so an invalid value changes nothing.
        if (toggle.equalsIgnoreCase("on") || toggle.equalsIgnoreCase("true") || toggle.equalsIgnoreCase("enable")) {
            enabled = true;
        } else if (toggle.equalsIgnoreCase("off") || toggle.equalsIgnoreCase("false") || toggle.equalsIgnoreCase("disable")) {
            enabled = false;
        } else {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8[&6ArenaRegen&8] &cInvalid value! Use &eon &7or &eoff&7."));
            return;
        }

        // The flag is saved through the manager first; both branches then report the same change,
        // naming the new mode and the disabled one.
        plugin.getArenaManager().setFastRegen(arenaName, enabled);
        
        if (enabled) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8[&6ArenaRegen&8] &aRegeneration mode changed for arena &e" + arenaName + "&a:"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8  ► &a&lFAST MODE &aENABLED &8(&75000-30000 blocks/tick&8)"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8  ► &7Slow Mode &cDISABLED"));
        } else {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8[&6ArenaRegen&8] &aRegeneration mode changed for arena &e" + arenaName + "&a:"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8  ► &7&lSLOW MODE &aENABLED &8(&7500-3000 blocks/tick&8)"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8  ► &cFast Mode &cDISABLED"));
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
            "&8  ▪ &7Saved to: &earena.yml"));
    }

    private void resaveArenas(CommandSender sender, String target) {
        // "all" in any case refreshes every arena; any other value is treated as one arena name.
        if (target.equalsIgnoreCase("all")) {
            // Save all arenas
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8[&6ArenaRegen&8] &7Refreshing all arena metadata..."));

            // saveArenasSync runs on an async task to keep disk work off the server thread, and
            // the replies are scheduled back onto the main thread with runTask.
            SchedulerUtil.runTaskAsync(plugin, () -> {
                plugin.getArenaManager().saveArenasSync();

                SchedulerUtil.runTask(plugin, () -> {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&8[&6ArenaRegen&8] &aAll arena metadata refreshed!"));
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&8  ▪ &7Snapshots remain disk-backed in &earenas/"));
                });
            });
        } else {
            // Resave specific arena
            if (!plugin.getArenaManager().arenaExists(target)) {
                sender.sendMessage(getMessage("arena-not-found").replace("{arena}", target));
                return;
            }

            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8[&6ArenaRegen&8] &7Refreshing arena &e" + target + " &7metadata..."));

            // Refreshing a single arena writes it back through setFastRegen with its own mode, so
            // an arena in fast mode stays fast.
            plugin.getArenaManager().setFastRegen(target, plugin.getArenaManager().getArena(target).isFastRegen());
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8[&6ArenaRegen&8] &aArena &e" + target + " &ametadata refreshed!"));
        }
    }

    /**
     * The configured prefix message is placed before the looked-up message, and ampersand color
     * codes in both are translated in one pass.
     */
    private String getMessage(String key) {
        String prefix = plugin.getConfigManager().getMessage("prefix");
        String message = plugin.getConfigManager().getMessage(key);
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    private void reloadConfig(CommandSender sender) {
        // Any exception from the reload is caught and its message shown to the sender; the success
        // lines are sent only if reload returns normally.
        try {
            // Reload configuration
            plugin.getConfigManager().reload();
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aConfiguration reloaded successfully!"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8▪ &econfig.yml &8- &7Plugin settings"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8▪ &emessages.yml &8- &7Messages and broadcasts"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&8▪ &7Note: Arenas saved in &earenas/ &7folder"));
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Failed to reload config: " + e.getMessage());
        }
    }

    private void showSelectionOutline(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Cancel existing particle task for this player
        if (particleTasks.containsKey(playerId)) {
            particleTasks.get(playerId).cancel();
            particleTasks.remove(playerId);
        }

        // Check if particles are enabled in config
        if (!plugin.getConfig().getBoolean("selection-particles.enabled", true)) {
            return;
        }

        // Only the command-set corners are outlined here; wand corners never reach this method.
        Location p1 = pos1.get(playerId);
        Location p2 = pos2.get(playerId);
        
        if (p1 == null || p2 == null) return;

        // The interval is clamped to at least 1 tick, which keeps the division below from being by
        // zero.
        int updateInterval = Math.max(1, plugin.getConfig().getInt("selection-particles.update-interval", 20));
        int duration = plugin.getConfig().getInt("selection-particles.duration", 60);
        // Duration is in seconds, so it is turned into ticks (times 20) and divided by the
        // interval. With the defaults of 60 seconds and 20 ticks that is 60 runs; an interval of
        // 40 gives 30 runs.
        int totalRuns = (duration * 20) / updateInterval; // Convert seconds to runs

        // Send message with duration
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&aSelection outline displayed! &8(&7showing for &e" + duration + "s&8)"));

        // A one-element array lets the lambda count its runs, since captured locals must be
        // effectively final.
        final int[] runs = {0};
        BukkitTask task = SchedulerUtil.runTaskTimer(plugin, () -> {
            // Once the run count is reached or the player goes offline, the task cancels itself
            // through its map entry and removes that entry.
            if (runs[0] >= totalRuns || !player.isOnline()) {
                BukkitTask t = particleTasks.get(playerId);
                if (t != null) {
                    t.cancel();
                    particleTasks.remove(playerId);
                }
                return;
            }
            // The corners captured when the task started are drawn, so later corner changes need a
            // new call to show.
            ParticleUtil.showSelectionOutline(player, p1, p2);
            runs[0]++;
        }, 1L, updateInterval);

        // The task is stored only after scheduling returns, so the map holds the running handle
        // that later cancels use.
        particleTasks.put(playerId, task);
    }

    /**
     * Cancelling and removing together means a later showSelectionOutline finds no stale entry for
     * this player.
     */
    private void clearParticleOutline(Player player) {
        UUID playerId = player.getUniqueId();
        if (particleTasks.containsKey(playerId)) {
            particleTasks.get(playerId).cancel();
            particleTasks.remove(playerId);
        }
    }

    /**
     * Only the command-set corners are removed; callers clear wand corners through the wand
     * listener on their own.
     */
    private void clearSelection(Player player) {
        UUID playerId = player.getUniqueId();
        pos1.remove(playerId);
        pos2.remove(playerId);
    }

    /**
     * Quitting drops both the stored corners and any running outline task for that player.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearSelection(event.getPlayer());
        clearParticleOutline(event.getPlayer());
    }
    
    private void giveWand(Player player) {
        // The wand is a blaze rod with a display name and lore; the item meta is changed only when
        // getItemMeta returns one.
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&lArena Regen Wand"));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.translateAlternateColorCodes('&', "&7Left Click &8│ &eSet Position 1"));
            lore.add(ChatColor.translateAlternateColorCodes('&', "&7Right Click &8│ &eSet Position 2"));
            lore.add(ChatColor.translateAlternateColorCodes('&', "&8Made by Example Author"));
            meta.setLore(lore);
            wand.setItemMeta(meta);
        }
        
        // The wand goes into the inventory through addItem, and the confirmation is sent either
        // way.
        player.getInventory().addItem(wand);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&aSelection wand given! &8(&7Left = Pos1, Right = Pos2&8)"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // The first-argument list holds the main names; aliases such as pos1, regenerate or
        // oldimport still run but are not suggested, except oldimport at the second argument
        // below.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("help", "create", "save", "delete", "list", "status", 
                "regen", "setpos1", "setpos2", "settime", "cleartimer", "fastregen", "import", "resave", "reload", "wand"));
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("regen") ||
                   args[0].equalsIgnoreCase("settime") || args[0].equalsIgnoreCase("cleartimer") ||
                   args[0].equalsIgnoreCase("fastregen") || args[0].equalsIgnoreCase("resave") ||
                   args[0].equalsIgnoreCase("import") || args[0].equalsIgnoreCase("oldimport") ||
                   args[0].equalsIgnoreCase("status"))) {
            // "all" is offered only for resave and import (including oldimport), the two
            // subcommands that accept it, and it comes before the arena names.
            if (args[0].equalsIgnoreCase("resave") || args[0].equalsIgnoreCase("import") || args[0].equalsIgnoreCase("oldimport")) {
                completions.add("all");
            }
            completions.addAll(plugin.getArenaManager().getArenaNames());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("settime")) {
            // "0" is suggested with the time examples because a time of 0 turns auto-regen off.
            completions.addAll(Arrays.asList("30s", "1m", "5m", "10m", "30m", "1h", "2h", "0"));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("fastregen")) {
            // Only on and off are suggested, though the handler also accepts true, false, enable
            // and disable.
            completions.addAll(Arrays.asList("on", "off"));
        }

        // Suggestions are returned as built, without filtering by what the player has typed so
        // far.
        return completions;
    }
}
