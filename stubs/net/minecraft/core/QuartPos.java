// Stand-in for Minecraft's QuartPos: conversions between block and quarter-block (biome) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }

    public static int toBlock(int quart) { return quart << 2; }
}
