// Stand-in for Minecraft's Blocks: the block types in use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = new Block("air", false, MapColor.NONE);
    public static final Block WATER = new Block("water", false, Fluids.WATER, MapColor.WATER);
    public static final Block LAVA = new Block("lava", false, Fluids.LAVA, MapColor.LAVA);
    public static final Block STONE = new Block("stone", true, MapColor.STONE);
    public static final Block DIRT = new Block("dirt", true, MapColor.DIRT);
    public static final Block GRASS_BLOCK = new Block("grass_block", true, MapColor.GRASS);
    public static final Block SAND = new Block("sand", true, MapColor.SAND);
    public static final Block GRAVEL = new Block("gravel", true, MapColor.STONE);
    public static final Block COBBLESTONE = new Block("cobblestone", true, MapColor.STONE);
    public static final Block MOSSY_COBBLESTONE = new Block("mossy_cobblestone", true, MapColor.STONE);
    public static final Block SMOOTH_STONE = new Block("smooth_stone", true, MapColor.STONE);
    public static final Block ANDESITE = new Block("andesite", true, MapColor.STONE);
    public static final Block POLISHED_ANDESITE = new Block("polished_andesite", true, MapColor.STONE);
    public static final Block TUFF = new Block("tuff", true, MapColor.STONE);
    public static final Block STONE_BRICKS = new Block("stone_bricks", true, MapColor.STONE);
    public static final Block STONE_BRICK_SLAB = new SlabBlock("stone_brick_slab", MapColor.STONE);
    public static final Block PODZOL = new Block("podzol", true, MapColor.DIRT);
    public static final Block RED_SAND = new Block("red_sand", true, MapColor.SAND);
    public static final Block SNOW = new Block("snow", false, MapColor.SNOW);
    public static final Block SNOW_BLOCK = new Block("snow_block", true, MapColor.SNOW);
    public static final Block GLASS = new Block("glass", true, MapColor.NONE);
    /**
     * Marked not solid, so its states neither block motion nor resist replacement here; in
     * Minecraft a glass pane blocks motion and cannot be replaced.
     */
    public static final Block GLASS_PANE = new Block("glass_pane", false, MapColor.NONE);
    public static final Block SHORT_GRASS = new Block("short_grass", false, MapColor.PLANT);
    public static final Block TALL_GRASS = new Block("tall_grass", false, MapColor.PLANT);
    public static final Block FERN = new Block("fern", false, MapColor.PLANT);
    public static final Block LARGE_FERN = new Block("large_fern", false, MapColor.PLANT);
    public static final Block DIRT_PATH = new Block("dirt_path", true, MapColor.DIRT);
    public static final Block OAK_PLANKS = new Block("oak_planks", true, MapColor.OAK);
    public static final Block OAK_SLAB = new SlabBlock("oak_slab", MapColor.OAK);
    public static final Block OAK_FENCE = new FenceBlock("oak_fence", MapColor.OAK);
    public static final Block OAK_SIGN = new SignBlock("oak_sign", MapColor.OAK);
    public static final Block SPRUCE_PLANKS = new Block("spruce_planks", true, MapColor.SPRUCE);
    public static final Block SPRUCE_SLAB = new SlabBlock("spruce_slab", MapColor.SPRUCE);
    public static final Block SPRUCE_FENCE = new FenceBlock("spruce_fence", MapColor.SPRUCE);

    private Blocks() {}

    /** The block of that name, or air. */
    public static Block byName(String name) { return Block.BY_NAME.getOrDefault(name, AIR); }
}
