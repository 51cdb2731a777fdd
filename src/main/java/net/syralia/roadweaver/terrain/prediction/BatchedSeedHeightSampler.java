/*
 * Predicts per-column floor and surface heights for a square tile by running a vanilla NoiseChunk
 * and its aquifer over the terrain. fill walks the tile in bands of rows, and sampleBand walks
 * each band in runs of columns. Both cut at 16-block cell borders, so each sample call gets one
 * volume no larger than a cell, spanning the full vertical range. sample evaluates the final
 * density over that volume and resolves every block through the aquifer. It then scans each column
 * from the top, writing into caller-owned arrays indexed row * PredictedTile.SIZE + column.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.SharedConstants;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/// Samples a 256x256 tile of floor and surface heights through a vanilla noise chunk, one grid cell at a time.
final class BatchedSeedHeightSampler {
    /**
     * Cell width in blocks along x and z; no sampled volume crosses a cell border.
     */
    static final int GRID_SIZE = 16;
    /**
     * When the settings enable aquifers, cell borders sit where coordinate minus 5 is a multiple
     * of 16 rather than at multiples of 16.
     */
    static final int AQUIFER_GRID_OFFSET = 5;
    /**
     * fluidPicker gives lava to blocks below min(LAVA_LEVEL, sea level).
     */
    static final int LAVA_LEVEL = -54;
    /**
     * Shared with BoundedSeedHeightSampler, which uses it to find floors and to reject settings in
     * create.
     */
    static final Predicate<BlockState> OCEAN_FLOOR = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
    private static final Predicate<BlockState> SURFACE = Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
    private final RandomState random;
    private final NoiseGeneratorSettings settings;
    private final NoiseSettings bounds;
    private final int worldBottom;
    private final int gridOffset;
    private final DensityFunction density;
    private final Aquifer.FluidPicker fluids;

    /**
     * Uses the picker from fluidPicker, built from the same settings.
     */
    BatchedSeedHeightSampler(RandomState random, NoiseGeneratorSettings settings, NoiseSettings bounds, int worldBottom) {
        this(random, settings, bounds, worldBottom, fluidPicker(settings));
    }

    BatchedSeedHeightSampler(
        RandomState random,
        NoiseGeneratorSettings settings,
        NoiseSettings bounds,
        int worldBottom,
        Aquifer.FluidPicker fluids
    ) {
        this.random = random;
        this.settings = settings;
        this.bounds = bounds;
        this.worldBottom = worldBottom;
        // remainingInCell measures cells from this offset, so it is either 5 or 0.
        this.gridOffset = settings.aquifers().isPresent() ? AQUIFER_GRID_OFFSET : 0;
        this.density = settings.noiseRouter().finalDensity();
        this.fluids = fluids;
    }

    /**
     * Fills heights, surfaces and water for the tile whose first column is (originX, originZ).
     * After each band, completedRows gets the total rows done so far, ending at
     * PredictedTile.SIZE.
     */
    void fill(
        int originX,
        int originZ,
        int[] heights,
        int[] surfaces,
        boolean[] water,
        IntConsumer completedRows
    ) {
        // With no vertical range there is nothing to sample: floors and surfaces become
        // worldBottom, water is left untouched, and all rows are reported done at once.
        if (bounds.height() <= 0) {
            Arrays.fill(heights, worldBottom);
            Arrays.fill(surfaces, worldBottom);
            completedRows.accept(PredictedTile.SIZE);
            return;
        }
        int size = PredictedTile.SIZE;
        for (int row = 0; row < size;) {
            int z = originZ + row;
            // The band stops at the next cell border or the tile edge; with gridOffset 5 and z =
            // 7, remainingInCell gives 14, so rows 7 to 20 share one band.
            int depth = Math.min(size - row, remainingInCell(z));
            sampleBand(originX, z, depth, heights, surfaces, water, row * size);
            row += depth;
            completedRows.accept(row);
        }
    }

    private void sampleBand(
        int originX,
        int z,
        int depth,
        int[] heights,
        int[] surfaces,
        boolean[] water,
        int offset
    ) {
        int size = PredictedTile.SIZE;
        for (int col = 0; col < size;) {
            // Interruption is checked once per cell volume, between noise chunks.
            SeedTerrainPredictor.checkInterrupted();
            int x = originX + col;
            int width = Math.min(size - col, remainingInCell(x));
            DensityVolume volume = new DensityVolume(
                width,
                bounds.height(),
                depth,
                x,
                bounds.minY(),
                z
            );
            sample(volume, heights, surfaces, water, offset + col);
            col += width;
        }
    }

    private int remainingInCell(int coordinate) {
        return remainingInCell(coordinate, gridOffset);
    }

    /**
     * Blocks from coordinate to the end of its cell, from 1 to 16; for coordinate -1 and offset 5,
     * floorMod(-6, 16) is 10, giving 6, so the next cell starts at 5.
     */
    static int remainingInCell(int coordinate, int offset) {
        return GRID_SIZE - Math.floorMod(coordinate - offset, GRID_SIZE);
    }

    private void sample(
        DensityVolume volume,
        int[] heights,
        int[] surfaces,
        boolean[] water,
        int offset
    ) {
        // A fresh noise chunk per volume, built with an empty blender and closed on exit, as is
        // the density buffer.
        try (
            NoiseChunk chunk = new NoiseChunk(
                random,
                null,
                settings,
                fluids,
                Blender.empty(),
                volume
            )
        ) {
            Aquifer aquifer = chunk.aquifer();
            BlockState defaultBlock = settings.defaultBlock();
            try (
                ScopedDensityBuffer values = chunk.cachingSamplers()
                    .get(density)
                    .sampleVolume(volume)
            ) {
                for (int z = 0; z < volume.sizeZ(); z++) {
                    int blockZ = volume.blockZ(z);
                    int index = offset + z * PredictedTile.SIZE;
                    for (int x = 0; x < volume.sizeX(); x++) {
                        int blockX = volume.blockX(x);
                        int floor = worldBottom;
                        int top = worldBottom;
                        // Scans down from the top; the first block WORLD_SURFACE_WG counts as
                        // opaque sets the surface, and the first OCEAN_FLOOR_WG counts as opaque
                        // sets the floor and ends the scan.
                        for (int y = volume.sizeY() - 1; y >= 0; y--) {
                            int blockY = volume.blockY(y);
                            float value = values.get(volume.indexUnchecked(x, y, z));
                            BlockState substance = aquifer.computeSubstance(
                                blockX,
                                blockY,
                                blockZ,
                                value
                            );
                            // A null substance from the aquifer means the settings' default block.
                            BlockState state = substance == null ? defaultBlock : substance;
                            // The top == worldBottom test keeps only the highest surface block;
                            // water records whether that block's fluid is water.
                            if (top == worldBottom && SURFACE.test(state)) {
                                top = blockY + 1;
                                water[index + x] = state.getFluidState().is(FluidTags.WATER);
                            }
                            if (OCEAN_FLOOR.test(state)) {
                                floor = blockY + 1;
                                break;
                            }
                        }
                        // A column with no floor block keeps worldBottom for both values, and its
                        // water entry is not written unless a surface block was found.
                        heights[index + x] = floor;
                        surfaces[index + x] = top;
                    }
                }
            }
        }
    }

    static Aquifer.FluidPicker fluidPicker(NoiseGeneratorSettings settings) {
        var lava = new Aquifer.FluidStatus(
            LAVA_LEVEL,
            Blocks.LAVA.defaultBlockState()
        );
        var sea = new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
        var air = new Aquifer.FluidStatus(
            DimensionType.MIN_Y * 2,
            Blocks.AIR.defaultBlockState()
        );
        // With sea level 63 the cutoff is -54, so y = -55 gets lava and y = -54 gets the sea
        // status.
        int lavaCutoff = Math.min(LAVA_LEVEL, settings.seaLevel());
        return (x, y, z) -> {
            // With this debug switch set, every position gets air at level DimensionType.MIN_Y *
            // 2.
            if (SharedConstants.DEBUG_DISABLE_FLUID_GENERATION) {
                return air;
            }
            return y < lavaCutoff ? lava : sea;
        };
    }
}
