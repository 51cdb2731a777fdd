// Stand-in for Minecraft's BlockTags: the block tags in use, with the stand-in's blocks they hold.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> STONE_BRICKS = new TagKey<>(Set.of("stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks"));

    public static final TagKey<Block> LEAVES = new TagKey<>(Set.of("oak_leaves", "spruce_leaves", "birch_leaves"));
    public static final TagKey<Block> LOGS = new TagKey<>(Set.of("oak_log", "spruce_log", "birch_log"));
    public static final TagKey<Block> DIRT = new TagKey<>(Set.of("dirt", "grass_block", "podzol", "coarse_dirt"));
    public static final TagKey<Block> SAND = new TagKey<>(Set.of("sand", "red_sand"));

    private BlockTags() {}
}
