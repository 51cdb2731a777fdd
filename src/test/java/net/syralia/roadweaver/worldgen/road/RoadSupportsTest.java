package net.syralia.roadweaver.worldgen.road;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scenes built high in the air over the seeded world, where every block is open. */
class RoadSupportsTest {
    @TempDir
    Path dir;

    /** A road surface block at (x, 200, z) with one block of road bed below, a gap, then stone. */
    private static BlockPos scene(ServerLevel level, int x, int z, int gap) {
        BlockPos surface = new BlockPos(x, 200, z);
        level.setBlock(surface, Blocks.DIRT_PATH.defaultBlockState(), 3);
        level.setBlock(surface.below(), Blocks.DIRT.defaultBlockState(), 3);
        level.setBlock(surface.below(2 + gap), Blocks.STONE.defaultBlockState(), 3);
        return surface;
    }

    private static boolean is(ServerLevel level, BlockPos pos, Block block) {
        return level.getBlockState(pos).is(block);
    }

    @Test
    void smallGapsAreFilledAndLargeOnesGetADeckOnPosts() {
        ServerLevel level = new MinecraftServer(dir, 42L, (ready, total) -> { }).overworld();

        // Two open blocks: filled with dirt, the surface kept.
        BlockPos filled = scene(level, 3, 3, 2);
        RoadSupports.support(level, filled, false);
        assertTrue(is(level, filled, Blocks.DIRT_PATH) && is(level, filled.below(2), Blocks.DIRT) && is(level, filled.below(3), Blocks.DIRT));

        // Three open blocks on the post grid: a plank deck, the bed cleared, fence posts down to the stone.
        BlockPos deck = scene(level, 30, 3, 3);
        level.setBlock(deck.above(), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 3);
        RoadSupports.support(level, deck, false);
        assertTrue(is(level, deck, Blocks.OAK_PLANKS));
        for (int k = 1; k <= 4; k++) assertTrue(is(level, deck.below(k), Blocks.OAK_FENCE), "post at " + k);
        assertTrue(level.getBlockState(deck.above()).is(Blocks.OAK_SLAB)
                && level.getBlockState(deck.above()).getValue(SlabBlock.TYPE) == SlabType.BOTTOM);

        // Off the post grid the deck has no post; a taller drop takes stone-brick posts.
        BlockPos offGrid = scene(level, 31, 3, 3);
        RoadSupports.support(level, offGrid, false);
        assertTrue(is(level, offGrid, Blocks.OAK_PLANKS) && level.getBlockState(offGrid.below(2)).isAir());
        BlockPos tall = scene(level, 60, 3, 6);
        RoadSupports.support(level, tall, false);
        assertTrue(is(level, tall.below(3), Blocks.STONE_BRICKS));

        // A stone road gets a stone-brick deck.
        BlockPos stone = scene(level, 90, 3, 3);
        RoadSupports.support(level, stone, true);
        assertTrue(is(level, stone, Blocks.STONE_BRICKS) && is(level, stone.below(1), Blocks.STONE_BRICKS));

        // A gap walled in on every side, a drop of 32 or more, and a surface of water are left alone.
        BlockPos enclosed = scene(level, 120, 3, 3);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx != 0 || dz != 0) for (int k = 0; k <= 1; k++) level.setBlock(new BlockPos(120 + dx, 200 - k, 3 + dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        RoadSupports.support(level, enclosed, false);
        assertTrue(is(level, enclosed, Blocks.DIRT_PATH) && level.getBlockState(enclosed.below(2)).isAir());
        BlockPos cliff = scene(level, 150, 3, 40);
        RoadSupports.support(level, cliff, false);
        assertTrue(is(level, cliff, Blocks.DIRT_PATH));

        assertTrue(RoadSupports.isStoneRoad(List.of(Blocks.STONE_BRICKS.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.DIRT_PATH.defaultBlockState())));
        assertFalse(RoadSupports.isStoneRoad(List.of(Blocks.STONE.defaultBlockState(), Blocks.DIRT_PATH.defaultBlockState())));
        assertFalse(RoadSupports.isStoneRoad(List.of()));
    }
}
