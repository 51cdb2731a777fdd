// Stand-in for Minecraft's BlockTags: the stone-bricks tag.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> STONE_BRICKS = new TagKey<>(Identifier.withDefaultNamespace("stone_bricks"),
            Set.of("stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks"));

    private BlockTags() {}
}
