package com.bralavan.arenaregen.utils;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * Draws a selection's outline with particles that only the selecting player sees.
 */
public final class ParticleUtil {
    private ParticleUtil() {
    }

    /**
     * One particle a block along the 12 edges of the box. The corners are blocks, so the box
     * reaches to the far side of the larger corner and a single block still shows a cube.
     */
    public static void showSelectionOutline(Player player, Location pos1, Location pos2) {
        double[] xs = {Math.min(pos1.getBlockX(), pos2.getBlockX()), Math.max(pos1.getBlockX(), pos2.getBlockX()) + 1};
        double[] ys = {Math.min(pos1.getBlockY(), pos2.getBlockY()), Math.max(pos1.getBlockY(), pos2.getBlockY()) + 1};
        double[] zs = {Math.min(pos1.getBlockZ(), pos2.getBlockZ()), Math.max(pos1.getBlockZ(), pos2.getBlockZ()) + 1};
        for (double y : ys) {
            for (double z : zs) {
                for (double x = xs[0]; x <= xs[1]; x++) {
                    player.spawnParticle(Particle.FLAME, x, y, z, 1);
                }
            }
        }
        for (double x : xs) {
            for (double z : zs) {
                for (double y = ys[0]; y <= ys[1]; y++) {
                    player.spawnParticle(Particle.FLAME, x, y, z, 1);
                }
            }
        }
        for (double x : xs) {
            for (double y : ys) {
                for (double z = zs[0]; z <= zs[1]; z++) {
                    player.spawnParticle(Particle.FLAME, x, y, z, 1);
                }
            }
        }
    }
}
