/*
 * Covers the player-facing features that don't regenerate anything: help, reloading edited
 * messages, setting corners by command and by wand, dropping corners on quit, tab completion, and
 * the PlaceholderAPI placeholders. Each test runs commands through run on a ServerTest server with
 * the player alice.
 */
package com.bralavan.arenaregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class SelectionAndInfoTest extends ServerTest {

    @Test
    void helpAnswersNoArgumentHelpAndUnknownWords() throws Exception {
        // Bare command, help and an unknown word, including the /ar form, all lead to the help
        // list.
        for (String line : new String[] {"arenaregen", "arenaregen help", "/ar nonsense"}) {
            assertTrue(run(line).contains("/arenaregen create <name> │ Create arena"), line);
        }
    }

    @Test
    void reloadShowsAnEditedMessage() throws Exception {
        Path messages = dataFolder().toPath().resolve("messages.yml");
        assertTrue(run("ar delete ghost").contains("Arena ghost not found!"));
        // The edited text only appears after reload re-reads messages.yml.
        Files.writeString(messages, Files.readString(messages).replace("not found!", "is unknown here!"));
        assertTrue(run("ar reload").contains("Configuration reloaded successfully!"));
        assertTrue(run("ar delete ghost").contains("Arena ghost is unknown here!"));
    }

    @Test
    void setposTakesThePlayersLocationAndStartsTheOutline() throws Exception {
        assertTrue(run("ar setpos1").contains("Only players can use this command!"));
        // The corners are (0,60,0) and (2.7,61,3), and 2.7 falls in block 2.
        String out = run("tp alice 0 60 0", "as alice ar setpos1", "tp alice 2.7 61 3", "as alice ar pos2");
        assertTrue(out.contains("Position 1 set!") && out.contains("Position 2 set!"), out);
        assertTrue(out.contains("Selection outline displayed!"), out);
        // One drawing: edges of 4, 3 and 5 particles along x, y and z, four of each.
        assertEquals(48, server.getPlayer("alice").getParticleCount());
        // The box spans x 0..2, y 60..61 and z 0..3, so 3 × 2 × 4 = 24 blocks.
        assertTrue(run("as alice ar create box").contains("created with 24 blocks"));
    }

    @Test
    void wandClicksSetTheCornersOnlyWithPermission() throws Exception {
        assertTrue(run("as alice ar wand").contains("Selection wand given!"));
        Player alice = server.getPlayer("alice");
        ItemStack wand = alice.getInventory().getItemInMainHand();
        assertEquals(Material.BLAZE_ROD, wand.getType());
        assertEquals("Arena Regen Wand", ChatColor.stripColor(wand.getItemMeta().getDisplayName()));

        // Without op the click is refused and no corner is stored, so create still asks for both.
        alice.setOp(false);
        assertTrue(run("click alice left 0 60 0").contains("You don't have permission to use this!"));
        assertTrue(run("as alice ar create w").contains("Set both positions first"));

        alice.setOp(true);
        String out = run("click alice left 0 60 0", "click alice right 1 61 1");
        assertTrue(out.contains("Position 1 set! (0, 60, 0)") && out.contains("Position 2 set! (1, 61, 1)"), out);
        assertTrue(out.contains("Selection outline displayed!"), out);
        // Corners (0,60,0) and (1,61,1) give a 2 × 2 × 2 box of 8 blocks.
        assertTrue(run("as alice ar create w").contains("created with 8 blocks"));
    }

    @Test
    void quittingDropsThePlayersCorners() throws Exception {
        // Both corners are set twice, by wand clicks and by setpos commands, before alice leaves.
        run("as alice ar wand", "click alice left 0 60 0", "click alice right 1 60 1", "as alice ar setpos1",
                "as alice ar setpos2");
        run("quit alice", "join alice");
        assertTrue(run("as alice ar create q").contains("Set both positions first"));
    }

    @Test
    void tabCompletionOffersSubCommandsArenasTimesAndModes() throws Exception {
        createArena("a");
        Player alice = server.getPlayer("alice");
        assertTrue(server.tabComplete(alice, "arenaregen ").containsAll(List.of("create", "settime", "wand")));
        // regen offers only arena names, while resave and import put all before them.
        assertEquals(List.of("a"), server.tabComplete(alice, "arenaregen regen "));
        assertEquals(List.of("all", "a"), server.tabComplete(alice, "arenaregen resave "));
        assertEquals(List.of("all", "a"), server.tabComplete(alice, "ar import "));
        assertTrue(server.tabComplete(alice, "ar settime a ").containsAll(List.of("30s", "1h", "0")));
        assertEquals(List.of("on", "off"), server.tabComplete(alice, "ar fastregen a "));
    }

    @Test
    void placeholdersAnswerThroughPlaceholderApi() throws Exception {
        Player alice = server.getPlayer("alice");
        // Answers 0 before any arena exists.
        assertEquals("0", PlaceholderAPI.setPlaceholders(alice, "%arenaregen_count%"));
        createArena("a");
        run("ar settime a 1h30m", "ar fastregen a on");
        assertEquals("1 a", PlaceholderAPI.setPlaceholders(alice, "%arenaregen_count% %arenaregen_arenas%"));
        assertEquals("100 1h 30m Active Enabled", PlaceholderAPI.setPlaceholders(alice,
                "%arenaregen_size_a% %arenaregen_regentime_a% %arenaregen_status_a% %arenaregen_fastregen_a%"));
        // The first timed regen of "a" comes 97 s after the timer starts ("a".hashCode() % 5400).
        assertTrue(PlaceholderAPI.setPlaceholders(alice, "%arenaregen_cooldown_a%").matches("1m 3[4-7]s"));
        assertTrue(PlaceholderAPI.setPlaceholders(alice, "%arenaregen_nextreset_a%").matches("1m 3[4-7]s"));
        assertTrue(PlaceholderAPI.setPlaceholders(alice, "%arenaregen_nextreset_seconds_a%").matches("9[4-7]"));
        // Expected one cooldown before the next reset: 5400 − 97 = 5303 s = 1h 28m 23s ago, give
        // or take a second or two.
        assertTrue(PlaceholderAPI.setPlaceholders(alice, "%arenaregen_lastregened_a%").matches("1h 28m 2[2-6]s ago"));
        // An unknown placeholder is left in the text unchanged.
        assertEquals("%arenaregen_unknown%", PlaceholderAPI.setPlaceholders(alice, "%arenaregen_unknown%"));
    }
}
