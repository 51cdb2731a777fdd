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
    public static final Block COBBLESTONE = new Block("cobblestone", true);
    public static final Block MOSSY_COBBLESTONE = new Block("mossy_cobblestone", true);
    public static final Block SMOOTH_STONE = new Block("smooth_stone", true);
    public static final Block ANDESITE = new Block("andesite", true);
    public static final Block POLISHED_ANDESITE = new Block("polished_andesite", true);
    public static final Block TUFF = new Block("tuff", true);
    public static final Block STONE_BRICKS = new Block("stone_bricks", true);
    public static final Block STONE_BRICK_SLAB = new SlabBlock("stone_brick_slab");
    public static final Block DIRT_PATH = new Block("dirt_path", true);
    public static final Block OAK_PLANKS = new Block("oak_planks", true);
    public static final Block OAK_SLAB = new SlabBlock("oak_slab");
    public static final Block OAK_FENCE = new FenceBlock("oak_fence");
    public static final Block OAK_SIGN = new SignBlock("oak_sign");
    public static final Block SPRUCE_PLANKS = new Block("spruce_planks", true);
    public static final Block SPRUCE_SLAB = new SlabBlock("spruce_slab");
    public static final Block SPRUCE_FENCE = new FenceBlock("spruce_fence");

    private Blocks() {}

    /** The block of that name, or air. */
    public static Block byName(String name) { return Block.BY_NAME.getOrDefault(name, AIR); }
}
