/*
 * Finds per-column floor heights for a 256 by 256 tile from SeedSurfaceSampler's corner grid, then
 * derives surfaces and water through BaseColumnAquifers. The tile is cut into cells on the same
 * grid as BatchedSeedHeightSampler. In each cell, floors stored in the corner grid can be copied
 * once a single column has been checked against a density search. Any column still missing is
 * found by scanning density downward in bands, skipping bands that the corner grid and the
 * aquifer's solid mask rule out. A failed check calls disableGpuFloors, after which fill may
 * resample the tile. A density buffer pool is held per tile and released in a finally block.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntConsumer;

import net.minecraft.SharedConstants;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

final class BoundedSeedHeightSampler implements AutoCloseable {
    /**
     * Marks a floor not known yet, both in heights and in the corner grid's floors.
     */
    private static final int MISSING = Integer.MIN_VALUE;
    /**
     * Tile width and depth; heights, surfaces and water are indexed row * SIZE + column.
     */
    private static final int SIZE = 256;
    /**
     * Cells that need a density search are split into regions of at most 8 by 8 columns; a 14-wide
     * cell gives widths 8 and 6.
     */
    private static final int SEARCH_WIDTH = 8;

    private final RandomState random;
    private final NoiseSettings bounds;
    private final int bottom;
    private final BaseColumnAquifers aquifers;
    private final SeedSurfaceSampler sampler;
    private final int gridOffset;
    /**
     * Skipped layers reported by the corner grid, summed over every tile; a LongAdder accepts adds
     * from several threads.
     */
    private final LongAdder skippedLayers = new LongAdder();

    private BoundedSeedHeightSampler(
        RandomState random,
        NoiseGeneratorSettings settings,
        NoiseSettings bounds,
        int bottom,
        SeedSurfaceSampler sampler,
        Aquifer.FluidPicker picker,
        int lavaLevel
    ) {
        this.random = random;
        this.bounds = bounds;
        this.bottom = bottom;
        this.sampler = sampler;
        this.aquifers = new BaseColumnAquifers(settings, random, sampler.isAccelerated(), picker, lavaLevel);
        this.gridOffset = settings.aquifers().isPresent()
            ? BatchedSeedHeightSampler.AQUIFER_GRID_OFFSET : 0;
    }

    /**
     * Returns null, which callers must handle, when this path cannot be used: an empty vertical
     * range, a default block that is not opaque or a default fluid that is, either debug switch
     * set, or SeedSurfaceSampler.create returning null.
     */
    static BoundedSeedHeightSampler create(
        RandomState random,
        NoiseGeneratorSettings settings,
        NoiseSettings bounds,
        int bottom,
        boolean useGpu,
        DensityFunction density,
        Aquifer.FluidPicker picker,
        int lavaLevel
    ) {
        var opaque = BatchedSeedHeightSampler.OCEAN_FLOOR;
        if (bounds.height() <= 0
            || !opaque.test(settings.defaultBlock())
            || opaque.test(settings.defaultFluid())
            || SharedConstants.DEBUG_DISABLE_AQUIFERS
            || SharedConstants.DEBUG_DISABLE_FLUID_GENERATION) {
            return null;
        }
        var sampler = SeedSurfaceSampler.create(
            random,
            density,
            settings.aquifers().orElse(null),
            useGpu,
            settings.seaLevel()
        );
        return sampler == null
            ? null
            : new BoundedSeedHeightSampler(random, settings, bounds, bottom, sampler, picker, lavaLevel);
    }

    /**
     * Fills the same arrays in the same layout as BatchedSeedHeightSampler.fill. If the first pass
     * copied any corner floors and gpuFloorsEnabled is false once it ends, the whole tile is
     * sampled again. Rows were already reported, so that pass reports nothing, and while GPU
     * floors stay off it copies no corner floor.
     */
    void fill(
        int originX,
        int originZ,
        int[] heights,
        int[] surfaces,
        boolean[] water,
        IntConsumer completedRows,
        SeedGpuWait wait
    ) {
        if (sampleTile(originX, originZ, heights, surfaces, water, completedRows, wait)
            && !sampler.gpuFloorsEnabled()) {
            sampleTile(originX, originZ, heights, surfaces, water, rows -> {}, wait);
        }
    }

    private boolean sampleTile(
        int originX,
        int originZ,
        int[] heights,
        int[] surfaces,
        boolean[] water,
        IntConsumer completedRows,
        SeedGpuWait wait
    ) {
        SeedTerrainPredictor.checkInterrupted();
        // Every floor starts unknown; later steps fill only MISSING entries, apart from the reset
        // in verifyFloor.
        Arrays.fill(heights, MISSING);
        int minY = bounds.minY();
        var tile = new DensityVolume(SIZE, bounds.height(), SIZE, originX, minY, originZ);
        // The pool goes back in the finally block, also when an exception leaves the loop.
        var pool = random.acquireDensityBufferPool();
        try {
            var corners = sampler.corners(pool, tile, wait);
            var context = sampler.context(pool, corners);
            var density = sampler.bind(context);
            var fluids = aquifers.bind(context, random.samplersWithContext(context), tile);
            // checkFloors stays true until one column's corner floor has been compared with a
            // density search; until then no corner floor is copied.
            boolean checkFloors = corners.hasFloors();
            boolean acceptedFloors = false;
            for (int row = 0; row < SIZE;) {
                int z = originZ + row;
                // Rows and columns are cut at the same cell borders as BatchedSeedHeightSampler,
                // so each aquifer group is built for one cell volume.
                int depth = Math.min(SIZE - row, BatchedSeedHeightSampler.remainingInCell(z, gridOffset));
                for (int col = 0; col < SIZE;) {
                    SeedTerrainPredictor.checkInterrupted();
                    int x = originX + col;
                    int width = Math.min(SIZE - col, BatchedSeedHeightSampler.remainingInCell(x, gridOffset));
                    var volume = new DensityVolume(width, bounds.height(), depth, x, minY, z);
                    var aquifer = fluids.group(volume);
                    int groupOffset = row * SIZE + col;
                    int accepted = 0;
                    if (corners.hasFloors() && sampler.gpuFloorsEnabled()) {
                        // Lowest known corner floor in the cell; MISSING when none is known, and
                        // then the whole cell goes to the density search.
                        int minFloor = minFloor(corners, groupOffset, width, depth);
                        if (minFloor != MISSING) {
                            // Corner floors at or above this value from aquifer.endOfSearch are
                            // eligible for both the check and copying.
                            int pressure = aquifer.endOfSearch(minFloor);
                            if (checkFloors && verifyFloor(
                                volume,
                                density,
                                corners,
                                aquifer,
                                pressure,
                                heights,
                                groupOffset
                            )) {
                                checkFloors = false;
                            }
                            // Also reached in the cell where the check just ran; if that check
                            // disabled GPU floors nothing is copied here, and the checked column,
                            // reset to MISSING, is searched below.
                            if (!checkFloors && sampler.gpuFloorsEnabled()) {
                                accepted = acceptFloors(
                                    corners,
                                    pressure,
                                    heights,
                                    groupOffset,
                                    width,
                                    depth
                                );
                                acceptedFloors |= accepted > 0;
                            }
                        }
                    }
                    // When every column took its corner floor, no density search is needed, only
                    // the surface pass.
                    if (accepted == width * depth) {
                        fillSurface(volume, aquifer, heights, surfaces, water, groupOffset);
                        col += width;
                        continue;
                    }
                    // accepted > 0 tells sampleGroup to skip columns already filled from the
                    // corner grid.
                    for (int dz = 0; dz < depth; dz += SEARCH_WIDTH) {
                        int bandZ = z + dz;
                        int bandDepth = Math.min(depth - dz, SEARCH_WIDTH);
                        for (int dx = 0; dx < width; dx += SEARCH_WIDTH) {
                            int bandX = x + dx;
                            int bandWidth = Math.min(width - dx, SEARCH_WIDTH);
                            var region = new DensityVolume(
                                bandWidth,
                                bounds.height(),
                                bandDepth,
                                bandX,
                                minY,
                                bandZ
                            );
                            sampleGroup(
                                region,
                                density,
                                corners,
                                aquifer,
                                heights,
                                groupOffset + dz * SIZE + dx,
                                accepted > 0
                            );
                        }
                    }
                    // Surfaces are derived from the floors just found, so this runs after every
                    // region of the cell.
                    fillSurface(volume, aquifer, heights, surfaces, water, groupOffset);
                    col += width;
                }
                row += depth;
                completedRows.accept(row);
            }
            this.skippedLayers.add(corners.skippedLayers());
            // True only when at least one corner floor was copied; fill uses this to decide on a
            // second pass.
            return acceptedFloors;
        } finally {
            random.releaseDensityBufferPool(pool);
        }
    }

    /**
     * Hands each column's floor to the aquifer group, which writes surfaces and water at that
     * column index.
     */
    private static void fillSurface(
        DensityVolume volume,
        BaseColumnAquifers.Tile.Group aquifer,
        int[] floors,
        int[] surfaces,
        boolean[] water,
        int offset
    ) {
        for (int z = 0; z < volume.sizeZ(); z++) {
            int row = offset + z * SIZE;
            for (int x = 0; x < volume.sizeX(); x++) {
                int column = row + x;
                aquifer.surface(
                    volume,
                    floors[column],
                    volume.blockX(x),
                    volume.blockZ(z),
                    column,
                    surfaces,
                    water
                );
            }
        }
    }

    /**
     * Corner floors 70, MISSING and 64 in a cell give 64; a cell with only MISSING floors gives
     * MISSING.
     */
    private static int minFloor(SurfaceCornerGrid corners, int offset, int width, int depth) {
        int min = Integer.MAX_VALUE;
        for (int z = 0; z < depth; z++) {
            int row = offset + z * SIZE;
            for (int x = 0; x < width; x++) {
                int floor = corners.floor(row + x);
                if (floor != MISSING) {
                    min = Math.min(min, floor);
                }
            }
        }
        return min == Integer.MAX_VALUE ? MISSING : min;
    }

    /**
     * Checks one eligible column per call, visiting columns from (1, 1) and wrapping with modulo,
     * so in a 16-wide cell x runs 1 to 15 then 0. The first column with a known corner floor at or
     * above pressure is searched alone; a different result calls disableGpuFloors. True means a
     * column was checked; false means none qualified, and the next cell tries again.
     */
    private boolean verifyFloor(
        DensityVolume volume,
        DensitySampler.Bound density,
        SurfaceCornerGrid corners,
        BaseColumnAquifers.Tile.Group aquifer,
        int pressure,
        int[] heights,
        int offset
    ) {
        int width = volume.sizeX();
        int depth = volume.sizeZ();
        for (int row = 0; row < depth; row++) {
            int z = (row + 1) % depth;
            for (int col = 0; col < width; col++) {
                int x = (col + 1) % width;
                int column = offset + z * SIZE + x;
                int floor = corners.floor(column);
                if (floor != MISSING && floor >= pressure) {
                    var slice = new DensityVolume(
                        1,
                        volume.sizeY(),
                        1,
                        volume.blockX(x),
                        volume.minBlockY(),
                        volume.blockZ(z)
                    );
                    sampleGroup(
                        slice,
                        density,
                        corners,
                        aquifer,
                        heights,
                        column,
                        false
                    );
                    if (floor != heights[column]) {
                        sampler.disableGpuFloors();
                    }
                    // The reset lets acceptFloors or the regional search set this column along
                    // with the rest of the cell.
                    heights[column] = MISSING;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies each corner floor at or above pressure into heights and returns how many were copied.
     */
    private static int acceptFloors(
        SurfaceCornerGrid corners,
        int pressure,
        int[] heights,
        int offset,
        int width,
        int depth
    ) {
        int accepted = 0;
        for (int z = 0; z < depth; z++) {
            int row = offset + z * SIZE;
            for (int x = 0; x < width; x++) {
                int floor = corners.floor(row + x);
                if (floor >= pressure) {
                    heights[row + x] = floor;
                    accepted++;
                }
            }
        }
        return accepted;
    }

    /**
     * Searches downward for the floor of every MISSING column in volume. Without accepted floors,
     * remaining starts at the full column count and is not reduced for preset columns.
     */
    private void sampleGroup(
        DensityVolume volume,
        DensitySampler.Bound density,
        SurfaceCornerGrid corners,
        BaseColumnAquifers.Tile.Group aquifer,
        int[] heights,
        int offset,
        boolean hasAcceptedFloors
    ) {
        int width = volume.sizeX();
        int depth = volume.sizeZ();
        int minY = volume.minBlockY();
        int remaining = width * depth;
        if (hasAcceptedFloors) {
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    if (heights[offset + z * SIZE + x] != MISSING) {
                        remaining--;
                    }
                }
            }
            if (remaining == 0) {
                return;
            }
        }
        // The search starts at the top given by the corner grid, passed through
        // aquifer.endOfSearch; the layers above it are recorded as skipped.
        int terrainEnd = corners.firstEmpty(volume, minY, volume.maxBlockY() + 1);
        int first = aquifer.endOfSearch(terrainEnd);
        corners.recordSkippedLayers(volume.maxBlockY() + 1 - first);
        int end = first;
        // Walks bands from the top down until the bottom is reached or every column has a floor.
        while (end > minY && remaining > 0) {
            int start = Math.max(minY, corners.bandStart(end));
            long solidMask = aquifer.solidMask(start, end);
            // A band is skipped unsampled when the aquifer marks no layer solid and the corner
            // grid reports non-positive density at start.
            if (solidMask == 0L && corners.isNonPositive(volume, start)) {
                corners.recordSkippedLayers(end - start);
                end = start;
                continue;
            }
            // Sampling may begin below start, but sampleBand only tests blocks from the band top
            // down to start.
            int samplingStart = sampler.samplingStart(start, minY);
            var band = new DensityVolume(
                width,
                end - samplingStart,
                depth,
                volume.minBlockX(),
                samplingStart,
                volume.minBlockZ()
            );
            remaining -= sampleBand(band, start, density, aquifer, solidMask, heights, offset);
            end = start;
        }
        // Columns with no floor found down to minY get bottom.
        if (remaining > 0) {
            for (int row = 0; row < depth; row++) {
                int start = offset + row * SIZE;
                for (int column = start; column < start + width; column++) {
                    if (heights[column] == MISSING) {
                        heights[column] = bottom;
                    }
                }
            }
        }
    }

    long skippedLayers() {
        return skippedLayers.sum();
    }

    /**
     * Returns how many MISSING columns got a floor in this band; columns already set are skipped
     * and not counted.
     */
    private static int sampleBand(
        DensityVolume band,
        int start,
        DensitySampler.Bound density,
        BaseColumnAquifers.Tile.Group aquifer,
        long solidMask,
        int[] heights,
        int offset
    ) {
        int found = 0;
        try (var values = density.sampleVolume(band)) {
            for (int z = 0; z < band.sizeZ(); z++) {
                for (int x = 0; x < band.sizeX(); x++) {
                    int column = offset + z * SIZE + x;
                    if (heights[column] != MISSING) {
                        continue;
                    }
                    // Starts at the column's top sample and steps index down by one per block,
                    // relying on consecutive buffer indices being vertically adjacent blocks of
                    // one column.
                    int index = band.indexUnchecked(x, band.sizeY() - 1, z);
                    for (int y = band.maxBlockY(); y >= start; y--) {
                        float value = values.get(index--);
                        // A block counts as floor when its density is positive. It also counts
                        // when its solidMask bit is set (bit 0 is start) and the aquifer returns
                        // null, meaning the default block.
                        if (value > 0.0F
                            || ((solidMask >>> (y - start)) & 1L) != 0L
                                && aquifer.aquifer().computeSubstance(
                                    band.blockX(x),
                                    y,
                                    band.blockZ(z),
                                    value
                                ) == null) {
                            // The floor is one above the first qualifying block; a positive
                            // density at y = 63 gives 64.
                            heights[column] = y + 1;
                            found++;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    String deviceName() {
        String device = sampler.deviceName();
        // Falls back to the aquifers' device name when the sampler's is empty.
        return device.isEmpty() ? aquifers.deviceName() : device;
    }

    @Override
    public void close() {
        // Closes the sampler first, then the aquifers.
        sampler.close();
        aquifers.close();
    }
}
