package net.syralia.roadweaver.terrain.prediction;

import java.util.Arrays;
import java.util.function.IntConsumer;

import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Coarse density lattice used to predict surface heights for one 256x256
 * window of columns.
 */
final class SurfaceLattice {
    private final int originX;
    private final int originZ;
    private final int cellWidth;
    private final int cellHeight;
    private final float inverseWidth;
    private final float inverseHeight;
    private final float solidAbove;
    private final int firstX;
    private final int firstZ;
    private final int width;
    private final int depth;
    private final int minY;
    private final int maxY;
    private final int sea;
    private final int lowestLevel;
    private final int highestLevel;
    private final DensitySampler.Bound envelope;
    private final DensitySampler.Bound detailed;
    private final int[] estimates;
    private final float[][] levels;

    SurfaceLattice(
        SurfaceDensity density,
        SamplerContext cpuContext,
        DensityBufferPool pool,
        int minY,
        int maxY,
        int sea,
        int originX,
        int originZ,
        SurfaceDensity.Gpu gpu,
        SeedGpuWait gpuWait) {
        this.originX = originX;
        this.originZ = originZ;
        this.minY = minY;
        this.maxY = maxY;
        this.sea = sea;
        cellWidth = density.cellWidth();
        cellHeight = density.cellHeight();
        inverseWidth = 1.0F / cellWidth;
        inverseHeight = 1.0F / cellHeight;
        solidAbove = density.solidAbove();
        // The levels span minY..maxY inclusive on coarse boundaries, so levels has highestLevel -
        // lowestLevel + 1 slots.
        lowestLevel = Math.floorDiv(minY, cellHeight);
        highestLevel = Math.ceilDiv(maxY, cellHeight);
        firstX = Math.floorDiv(originX, cellWidth);
        firstZ = Math.floorDiv(originZ, cellWidth);
        // Corners along x that cover all 256 columns plus one closing corner. With cellWidth 4 and
        // originX 0 this is 63 - 0 + 2 = 65 corners (64 cells). With originX 2 it is 66, because
        // the first cell starts before the window.
        width = Math.floorDiv(originX + PredictedTile.SIZE - 1, cellWidth) - firstX + 2;
        depth = Math.floorDiv(originZ + PredictedTile.SIZE - 1, cellWidth) - firstZ + 2;
        SamplerContext context = gpu == null ? null : gpuContext(gpu, pool, gpuWait);
        // A null context falls back to the CPU samplers
        envelope = context == null ? density.envelope().bind(cpuContext)
            : gpu.envelope().bind(context);
        detailed = context == null ? density.detailed().bind(cpuContext)
            : gpu.detailed().bind(context);
        estimates = new int[width * depth];
        // Per-level corner arrays are allocated only when a level is first sampled.
        levels = new float[highestLevel - lowestLevel + 1][];
    }

    /**
     * Writes {@code heights[z * 256 + x]} for every column; columns without a
     * found surface keep {@link Integer#MIN_VALUE}.
     *
     * @param completedRows receives the number of fully filled rows so far,
     *                      clamped to {@code 0..256}
     */
    void fill(int[] heights, IntConsumer completedRows) {
        estimateCorners();
        Arrays.fill(heights, Integer.MIN_VALUE);
        for (int cz = 0; cz < depth - 1; ++cz) {
            SeedTerrainPredictor.checkInterrupted();
            for (int cx = 0; cx < width - 1; ++cx) {
                fillCell(cx, cz, heights);
            }
            // Rows of the window fully covered once this cell row is done. With cellWidth 4 and
            // originZ on a cell boundary, that is 4 after the first row. Partial first cells give
            // fewer, and the clamp keeps it in 0..256.
            completedRows.accept(Math.clamp((firstZ + cz + 1) * cellWidth - originZ, 0, PredictedTile.SIZE));
        }
    }

    // Samples the GPU noise over a slab of coarse levels around sea level and
    // binds a sampler context reading those samples. Returns null when no
    // samples were produced, in which case the caller uses the CPU samplers
    private SamplerContext gpuContext(
        SurfaceDensity.Gpu gpu,
        DensityBufferPool pool,
        SeedGpuWait gpuWait) {
        // The slab runs from two levels below the sea-level level to three above, clamped to the
        // level range. With sea 63 and cellHeight 8 that is levels 5..10, y 40..80.
        int seaLevel = Math.clamp(Math.floorDiv(sea, cellHeight), lowestLevel, highestLevel);
        int slabBottom = Math.max(lowestLevel, seaLevel - 2) * cellHeight;
        int slabTop = Math.min(highestLevel, seaLevel + 3) * cellHeight;
        // The slab starts at a search-span multiple, matching the anchor used
        // by the corner estimation
        int origin = Math.floorDiv(firstX, searchSpan()) * searchSpan();
        // The x extent starts at the span anchor rather than firstX, so the corner estimation walk
        // from the anchor reads inside the grid.
        DensityVolume grid = new DensityVolume(firstX + width - origin,
            (slabTop - slabBottom) / cellHeight + 1, depth,
            origin * cellWidth, slabBottom, firstZ * cellWidth,
            cellWidth, cellHeight, cellWidth);
        float[] samples = SeedGpuWait.sample(gpuWait, gpu.noise(), grid, null);
        if (samples == null) {
            return null;
        }
        GpuBlendedNoise.Lookup lookup = new GpuBlendedNoise.Lookup(grid, samples, gpu.noise().cpu());
        return SamplerContext.builder()
            .enableCaches()
            .useBufferArena(pool)
            .setUserFields(ContextMap.builder().set(GpuBlendedNoise.SAMPLES, lookup).build())
            .build();
    }

    private int searchSpan() {
        // Largest power of two no greater than 256 / cellWidth, at least 1. With cellWidth 4 it is
        // 64, and with 3 it is also 64. It must be a power of two for the mask test in
        // estimateCorners.
        return Integer.highestOneBit(Math.max(1, PredictedTile.SIZE / cellWidth));
    }

    // Estimates one surface y per lattice corner. Each estimate seeds the
    // search of the next corner along x; the hint resets to sea level at every
    // search-span boundary. Kept corners get the two detailed levels around
    // their estimate sampled up front
    private void estimateCorners() {
        int span = searchSpan();
        int anchor = Math.floorDiv(firstX, span) * span;
        for (int row = 0; row < depth; ++row) {
            SeedTerrainPredictor.checkInterrupted();
            int z = (firstZ + row) * cellWidth;
            int hint = sea;
            // The walk starts at the aligned anchor with a sea-level hint. A corner's estimate
            // therefore depends only on its span, not on where this window begins.
            for (int gx = anchor; gx < firstX + width; ++gx) {
                if ((gx & span - 1) == 0) {
                    hint = sea;
                }
                hint = estimate(gx * cellWidth, z, hint);
                if (gx >= firstX) {
                    int index = row * width + gx - firstX;
                    int base = baseLevel(hint);
                    estimates[index] = hint;
                    // Pre-sample the level pair that fillCell's first plane will read for this
                    // corner.
                    densityAt(index, base);
                    densityAt(index, base + 1);
                }
            }
        }
    }

    // The surface is where the envelope density crosses solidAbove
    private int estimate(int x, int z, int hint) {
        int level = Math.clamp(Math.floorDiv(hint, cellHeight), lowestLevel, highestLevel);
        float value = envelope.sampleValue(x, level * cellHeight, z);
        // If the hint level is solid, search upward for air; otherwise search downward for solid.
        int direction = value > solidAbove ? 1 : -1;
        for (int next = level + direction; next >= lowestLevel && next <= highestLevel; next += direction) {
            float other = envelope.sampleValue(x, next * cellHeight, z);
            if ((other > solidAbove) != (value > solidAbove)) {
                // Surface bracketed between the two levels; interpolate linearly
                // and round up
                float low = direction > 0 ? value : other;
                float high = direction > 0 ? other : value;
                // Fraction of the cell where density reaches solidAbove. With low 0.5, high -0.5
                // and solidAbove 0 it is 0.5. For cellHeight 8 that adds ceil(4.0) = 4 blocks.
                double fraction = ((double) low - solidAbove) / ((double) low - high);
                int y = Math.min(level, next) * cellHeight + (int) Math.ceil(fraction * cellHeight);
                return Math.clamp(y, minY, maxY);
            }
            level = next;
            value = other;
        }
        // No crossing found: solid all the way up or air all the way down
        return direction > 0 ? maxY : minY;
    }

    // Coarse level whose cell contains the block just below the given height
    private int baseLevel(int height) {
        // height - 1 selects the cell holding the block below. Height 64 with cellHeight 8 gives
        // level 7. The cap at highestLevel - 1 keeps base + 1 inside the level range.
        return Math.clamp(Math.floorDiv(height - 1, cellHeight), lowestLevel, highestLevel - 1);
    }

    private void fillCell(int cx, int cz, int[] heights) {
        int origin = cz * width + cx;
        int nw = estimates[origin];
        int ne = estimates[origin + 1];
        int sw = estimates[origin + width];
        int se = estimates[origin + width + 1];
        int top = baseLevel(Math.max(Math.max(nw, ne), Math.max(sw, se))) + 1;
        int x0 = (firstX + cx) * cellWidth - originX;
        int z0 = (firstZ + cz) * cellWidth - originZ;
        int endX = Math.min(PredictedTile.SIZE, x0 + cellWidth);
        int endZ = Math.min(PredictedTile.SIZE, z0 + cellWidth);
        int startX = Math.max(0, x0);
        int startZ = Math.max(0, z0);
        // Only columns inside the 256x256 window count. Edge cells may lie partly outside it.
        int remaining = (endX - startX) * (endZ - startZ);
        Plane upper = plane(origin, top);
        // Move the top up until its plane has no solid corner
        while (top < highestLevel && upper.hasSolidCorner(solidAbove)) {
            top++;
            upper = plane(origin, top);
        }
        // Levels are walked top-down and the walk stops once every column in
        // the cell has a height
        for (int level = top - 1; level >= lowestLevel && remaining > 0; --level) {
            Plane lower = plane(origin, level);
            // Levels with no solid corner are skipped. The lowest level and the one under the top
            // are still walked so their columnHeight caps apply.
            if (lower.hasSolidCorner(solidAbove) || level == highestLevel - 1 || level == lowestLevel) {
                for (int row = startZ; row < endZ; ++row) {
                    float fz = (row - z0) * inverseWidth;
                    for (int col = startX; col < endX; ++col) {
                        int index = row * PredictedTile.SIZE + col;
                        // Columns already set by a higher level are kept. Because the walk is
                        // top-down, the first height found is the highest.
                        if (heights[index] == Integer.MIN_VALUE) {
                            float fx = (col - x0) * inverseWidth;
                            int height = columnHeight(level, lower, upper, fx, fz);
                            if (height != Integer.MIN_VALUE) {
                                heights[index] = height;
                                remaining--;
                            }
                        }
                    }
                }
            }
            upper = lower;
        }
    }

    // Walks the cell between `lower` (at `level`) and `upper` (at `level + 1`)
    // block by block, interpolating the density linearly in y, and returns the
    // y just above the highest solid block, or Integer.MIN_VALUE if none
    private int columnHeight(int level, Plane lower, Plane upper, float fx, float fz) {
        // The lowest level always yields at least minY
        int height = level == lowestLevel ? minY : Integer.MIN_VALUE;
        float low = lower.sample(fx, fz);
        // Air at the bottom plane ends this cell, except in the cell just below the highest level.
        if (low <= solidAbove && level != highestLevel - 1) {
            return height;
        }
        int cellY = level * cellHeight;
        // Clip the walk to minY..maxY. When minY is 3 above cellY, the walk starts at dy 3 and
        // value is advanced to match.
        int start = Math.max(0, minY - cellY);
        int end = Math.min(cellHeight, maxY - cellY);
        float increment = ((upper.sample(fx, fz) - low) * inverseHeight);
        float value = low + increment * start;
        for (int dy = start; dy < end; ++dy, value += increment) {
            if (value > solidAbove) {
                if (increment >= 0.0F) {
                    // Density does not fall within the cell, so it stays solid
                    // up to the end of the walk
                    return cellY + end;
                }
                height = cellY + dy + 1;
            } else if (increment <= 0.0F) {
                return height;
            }
        }
        return height;
    }

    private Plane plane(int origin, int level) {
        return new Plane(
            densityAt(origin, level),
            densityAt(origin + 1, level),
            densityAt(origin + width, level),
            densityAt(origin + width + 1, level));
    }

    private record Plane(float northwest, float northeast, float southwest, float southeast) {
        boolean hasSolidCorner(float threshold) {
            return northwest > threshold
                || northeast > threshold
                || southwest > threshold
                || southeast > threshold;
        }

        float sample(float fx, float fz) {
            return Mth.lerp(fx, Mth.lerp(fz, northwest, southwest), Mth.lerp(fz, northeast, southeast));
        }
    }

    // Lazily samples and caches the detailed density at a corner and level
    private float densityAt(int index, int level) {
        int slot = level - lowestLevel;
        float[] samples = levels[slot];
        if (samples == null) {
            samples = new float[estimates.length];
            // NaN marks an unsampled corner, so a sampler result of NaN is fetched again on every
            // read.
            Arrays.fill(samples, Float.NaN);
            levels[slot] = samples;
        }
        float value = samples[index];
        if (Float.isNaN(value)) {
            int x = (firstX + index % width) * cellWidth;
            int z = (firstZ + index / width) * cellWidth;
            value = detailed.sampleValue(x, level * cellHeight, z);
            samples[index] = value;
        }
        return value;
    }
}
