// Stand-in for the game server's API: a block state, kept as its canonical text
// "minecraft:<name>[props]" (made by Bukkit.createBlockData).
package org.bukkit.block.data;

public class BlockData {
    private final String asString;

    public BlockData(String asString) {
        this.asString = asString;
    }

    public String getAsString() {
        return asString;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData && ((BlockData) other).asString.equals(asString);
    }

    @Override
    public int hashCode() {
        return asString.hashCode();
    }
}
