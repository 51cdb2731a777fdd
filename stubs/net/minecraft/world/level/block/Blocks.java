// Stand-in for Minecraft's Blocks: the block types in use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("air", false);
    public static final Block WATER = new Block("water", false, Fluids.WATER);
    public static final Block LAVA = new Block("lava", false, Fluids.LAVA);
    public static final Block STONE = new Block("stone", true);
    public static final Block DIRT = new Block("dirt", true);
    public static final Block GRASS_BLOCK = new Block("grass_block", true);
    public static final Block SAND = new Block("sand", true);
    public static final Block GRAVEL = new Block("gravel", true);

    private Blocks() {}
}
