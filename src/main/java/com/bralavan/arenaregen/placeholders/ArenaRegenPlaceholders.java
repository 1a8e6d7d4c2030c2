/*
 * Turns PlaceholderAPI requests under the "arenaregen" identifier into arena information text.
 * Each request's params is tested against fixed prefixes in turn, and the text after the matched
 * prefix is taken as the arena name and passed to the plugin's arena manager, whose answer becomes
 * the placeholder value. Two exact keys list the arena names or count them.
 */
package com.bralavan.arenaregen.placeholders;

import com.bralavan.arenaregen.ArenaRegen;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion for ArenaRegen.
 * All methods delegate to ArenaManager.
 */
public class ArenaRegenPlaceholders extends PlaceholderExpansion {

    /**
     * The manager is fetched from the plugin on every request rather than being cached here.
     */
    private final ArenaRegen plugin;

    public ArenaRegenPlaceholders(ArenaRegen plugin) {
        this.plugin = plugin;
    }

    /**
     * This identifier is the leading part of every placeholder, as in %arenaregen_size_pvp%.
     */
    @Override @NotNull public String getIdentifier() { return "arenaregen"; }
    @Override @NotNull public String getAuthor()     { return "ExampleAuthor"; }
    @Override @NotNull public String getVersion()    { return "1.2.0"; }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist()               { return true; }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {

        // %arenaregen_nextreset_seconds_<arena>%
        if (params.startsWith("nextreset_seconds_")) {
            // This prefix must be tested before "nextreset_": for "nextreset_seconds_pvp" the
            // shorter prefix would also match and pass "seconds_pvp" as the arena name.
            String arenaName = params.substring("nextreset_seconds_".length());
            // The numeric result is converted to text here, while the other lookups already return
            // strings.
            return String.valueOf(plugin.getArenaManager().getNextResetSeconds(arenaName));
        }

        // %arenaregen_nextreset_<arena>%
        if (params.startsWith("nextreset_")) {
            String arenaName = params.substring("nextreset_".length());
            return plugin.getArenaManager().getNextResetFormatted(arenaName);
        }

        // %arenaregen_cooldown_<arena>%
        if (params.startsWith("cooldown_")) {
            String arenaName = params.substring("cooldown_".length());
            return plugin.getArenaManager().getCooldown(arenaName);
        }

        // %arenaregen_regentime_<arena>%
        if (params.startsWith("regentime_")) {
            String arenaName = params.substring("regentime_".length());
            return plugin.getArenaManager().getRegenTime(arenaName);
        }

        // %arenaregen_size_<arena>%
        if (params.startsWith("size_")) {
            String arenaName = params.substring("size_".length());
            // A bare "size_" yields an empty arena name, which is still forwarded.
            return plugin.getArenaManager().getArenaSize(arenaName);
        }

        // %arenaregen_fastregen_<arena>%
        if (params.startsWith("fastregen_")) {
            String arenaName = params.substring("fastregen_".length());
            return plugin.getArenaManager().getArenaFastRegenStatus(arenaName);
        }

        // %arenaregen_status_<arena>%
        if (params.startsWith("status_")) {
            String arenaName = params.substring("status_".length());
            return plugin.getArenaManager().getArenaStatus(arenaName);
        }

        // %arenaregen_lastregened_<arena>%  — time since last regen
        if (params.startsWith("lastregened_")) {
            String arenaName = params.substring("lastregened_".length());
            return plugin.getArenaManager().getTimeSinceLastRegen(arenaName);
        }

        // %arenaregen_arenas%  — comma-separated list of arena names
        if (params.equals("arenas")) {
            // With no arenas this gives an empty string.
            return String.join(", ", plugin.getArenaManager().getArenaNames());
        }

        // %arenaregen_count%  — total number of arenas
        if (params.equals("count")) {
            return String.valueOf(plugin.getArenaManager().getArenaNames().size());
        }

        // Null marks the params as unrecognized.
        return null;
    }
}
