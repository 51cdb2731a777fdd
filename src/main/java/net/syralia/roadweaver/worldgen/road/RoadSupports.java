/*
 * Decides what goes under a road surface block that has an open gap beneath it. support scans down
 * from the surface past up to six non-open blocks to the top of the gap, measures the gap and
 * requires it to be open sideways. Shallow gaps get dirt; deeper ones turn the surface into a
 * stone-brick or planks deck, match any slab above to it and, on a three-block grid, run a post
 * down. isStoneRoad can pick the deck type by majority, and isOpen defines "open" for every check.
 */
package net.syralia.roadweaver.worldgen.road;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.syralia.roadweaver.core.model.WoodAssets;
import net.syralia.roadweaver.worldgen.road.decoration.material.WoodSelector;

/**
 * Fills or supports gaps found below road surface blocks.
 */
public final class RoadSupports {
    private static final int SHEET_SEARCH = 6;
    private static final int MAX_EMBANKMENT_GAP = 2;
    private static final int MAX_DROP = 32;
    private static final int MAX_FENCE_POST = 4;
    private static final int POST_SPACING = 3;
    private static final int SIDE_REACH = 3;

    private RoadSupports() {
    }

    /**
     * Fills a small gap beneath {@code surface} with dirt, or turns the
     * surface into a deck with posts over a larger one.
     */
    public static void support(WorldGenLevel world, BlockPos surface, boolean stoneRoad) {
        BlockState top = world.getBlockState(surface);
        // Air or fluid surfaces are left alone, since there is nothing solid to support.
        if (top.isAir() || !top.getFluidState().isEmpty()) {
            return;
        }
        // sheet counts the non-open blocks passed before the gap. For example, if surface.below(1)
        // and below(2) are solid and below(3) is open, then sheet is 2 and gapTop is below(3).
        int sheet = 0;
        BlockPos gapTop = null;
        for (int k = 1; k <= SHEET_SEARCH; k++) {
            BlockPos p = surface.below(k);
            if (isOpen(world, p)) {
                gapTop = p;
                break;
            }
            sheet = k;
        }
        if (gapTop == null) {
            return;
        }
        int gap = 0;
        // Counts consecutive open blocks from gapTop downward, stopping at MAX_DROP.
        for (BlockPos p = gapTop; gap < MAX_DROP && isOpen(world, p); gap++, p = p.below()) {
        }
        // A drop of 32 or more open blocks is treated as too deep and nothing is placed.
        if (gap >= MAX_DROP) {
            return;
        }
        if (!openToTheSide(world, surface, gapTop)) {
            // The gap is enclosed on every side
            return;
        }
        // Gaps of one or two blocks are filled with dirt from gapTop down, so a gap of 2 fills
        // gapTop and gapTop.below(1).
        if (gap <= MAX_EMBANKMENT_GAP) {
            for (int k = 0; k < gap; k++) {
                world.setBlock(gapTop.below(k), Blocks.DIRT.defaultBlockState(), 3);
            }
            return;
        }
        // wood stays null for stone roads; the post choice below checks it before using fence
        // blocks.
        WoodAssets wood = stoneRoad ? null : WoodSelector.forBiome(world, surface);
        BlockState deck = stoneRoad
                ? Blocks.STONE_BRICKS.defaultBlockState()
                : wood.planks().defaultBlockState();
        world.setBlock(surface, deck, 3);
        // Clear the blocks between the deck and the gap
        for (int k = 1; k <= sheet; k++) {
            world.setBlock(surface.below(k), Blocks.AIR.defaultBlockState(), 3);
        }
        // A slab on top of the deck becomes a bottom-half slab of the deck material
        BlockPos above = surface.above();
        BlockState slab = world.getBlockState(above);
        if (slab.getBlock() instanceof SlabBlock) {
            // If slabOf finds no matching slab, the existing slab is left as it is.
            Block deckSlab = stoneRoad ? Blocks.STONE_BRICK_SLAB : slabOf(wood.planks());
            if (deckSlab != null) {
                world.setBlock(above, deckSlab.defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.BOTTOM), 3);
            }
        }
        // Posts only stand on a regular grid
        if (Math.floorMod(surface.getX(), POST_SPACING) != 0
                || Math.floorMod(surface.getZ(), POST_SPACING) != 0) {
            return;
        }
        // The post spans the cleared sheet plus the gap. Since gap is at least 3 here, only
        // heights 3 and 4 get a fence on wooden roads, and stone roads always get stone bricks.
        int height = sheet + gap;
        BlockState post = height <= MAX_FENCE_POST && wood != null
                ? wood.fence().defaultBlockState()
                : Blocks.STONE_BRICKS.defaultBlockState();
        // The sheet was just set to air, so the post starts right below the deck and stops at the
        // first block that is not open.
        for (int k = 1; k <= height; k++) {
            BlockPos at = surface.below(k);
            if (!isOpen(world, at)) {
                break;
            }
            world.setBlock(at, post, 3);
        }
    }

    public static boolean isStoneRoad(List<BlockState> surface) {
        if (surface == null || surface.isEmpty()) {
            return false;
        }
        int stone = 0;
        for (BlockState state : surface) {
            if (state.is(BlockTags.STONE_BRICKS) || state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE)
                    || state.is(Blocks.STONE) || state.is(Blocks.SMOOTH_STONE) || state.is(Blocks.ANDESITE)
                    || state.is(Blocks.POLISHED_ANDESITE) || state.is(Blocks.TUFF)) {
                stone++;
            }
        }
        // Needs a strict majority: 3 stone states out of 5 give 6 > 5, but 2 out of 4 give 4 > 4,
        // which is false.
        return stone * 2 > surface.size();
    }

    // True if some column up to SIDE_REACH blocks away horizontally is open
    // from the surface level down to the top of the gap
    private static boolean openToTheSide(WorldGenLevel world, BlockPos surface, BlockPos gapTop) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int d = 1; d <= SIDE_REACH; d++) {
                BlockPos column = surface.relative(dir, d);
                boolean open = true;
                // Checks every y from the surface down to gapTop inclusive and stops at the first
                // closed block.
                for (int y = surface.getY(); y >= gapTop.getY() && open; y--) {
                    open = isOpen(world, column.atY(y));
                }
                if (open) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Replaceable or empty, without fluid and without a sturdy top face. */
    private static boolean isOpen(WorldGenLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        return state.getFluidState().isEmpty()
                && (state.isAir() || state.canBeReplaced())
                && !state.isFaceSturdy(world, pos, Direction.UP);
    }

    private static Block slabOf(Block planks) {
        // Only the path is used, so a namespaced planks block maps into the default namespace; for
        // example oak_planks becomes oak_slab.
        String path = BuiltInRegistries.BLOCK.getKey(planks).getPath();
        if (!path.endsWith("_planks")) {
            return null;
        }
        Identifier id = Identifier.withDefaultNamespace(
                path.substring(0, path.length() - "_planks".length()) + "_slab");
        return BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
    }
}
