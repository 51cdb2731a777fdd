/*
 * Caches density values at the corners of a cell grid and answers point and volume samples from
 * that cache. Any request that does not land exactly on grid corners inside the covered range goes
 * to the wrapped input sampler. Lower layers live in per-layer planes that are allocated lazily.
 * Layers from firstUpper up may come from a caller-supplied prefetched array, which can also carry
 * per-column floors after the corner values. With that array and a finite tolerance, per-column
 * ceilings are worked out once in the constructor; otherwise a bound envelope window answers
 * ceiling and band queries. Companion grids are checked alongside this one: firstEmpty takes the
 * highest answer, and isNonPositive needs every grid to pass.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

final class SurfaceCornerGrid implements DensitySampler {
    private final DensitySampler.Bound input;
    private final DensityCeiling.Window ceiling;
    private final int cellWidth;
    private final int cellHeight;
    private final int firstX;
    private final int firstY;
    private final int firstZ;
    private final int width;
    private final int depth;
    /**
     * One plane per cell layer, allocated on first use and filled with NaN, where NaN marks a
     * corner not yet sampled.
     */
    private final float[][] levels;
    /**
     * Prefetched corners for layers firstUpper and up, laid out as (layer - firstUpper) * width *
     * depth + z * width + x; entries past those corners are per-column floors.
     */
    private final float[] upper;
    private final int firstUpper;
    private final float negativeTolerance;
    /**
     * Per column, the block height at the top of the highest prefetched layer whose value reached
     * negativeTolerance; null when the envelope window is used instead.
     */
    private final int[] ceilings;
    /**
     * Index in upper where floors begin, equal to the prefetched corner count, or -1 when upper
     * holds no more than the corners.
     */
    private final int floorsOffset;
    private final float maximum;
    private long skippedLayers;
    /**
     * Other grids checked together with this one; null until the first addCompanion.
     */
    private List<SurfaceCornerGrid> companions;

    SurfaceCornerGrid(
        RandomState random,
        DensitySampler.Bound input,
        DensityCeiling envelope,
        DensityVolume grid,
        SeedPartialBlend.Tile partial,
        int firstUpper,
        float[] upper,
        float negativeTolerance,
        float maximum
    ) {
        this.input = input;
        this.cellWidth = grid.stepBlockX();
        this.cellHeight = grid.stepBlockY();
        // Grid origin in cell units; floorDiv keeps negative block coordinates in the cell below,
        // e.g. minBlockX -20 with cell width 8 gives -3, where truncation would give -2.
        this.firstX = Math.floorDiv(grid.minBlockX(), this.cellWidth);
        this.firstY = Math.floorDiv(grid.minBlockY(), this.cellHeight);
        this.firstZ = Math.floorDiv(grid.minBlockZ(), this.cellWidth);
        this.width = grid.sizeX();
        this.depth = grid.sizeZ();
        this.levels = new float[grid.sizeY()][];
        this.upper = upper;
        this.firstUpper = firstUpper;
        this.negativeTolerance = negativeTolerance;
        this.maximum = maximum;
        // Corner count of the prefetched layers; an upper array longer than this carries floors
        // after them.
        int corners = (this.levels.length - firstUpper) * this.width * this.depth;
        this.floorsOffset = upper != null && upper.length > corners ? corners : -1;
        // Ceilings come from prefetched values only when the tolerance is finite; prefill also
        // rewrites upper in place, so it runs before any sampling.
        if (upper != null && Float.isFinite(negativeTolerance)) {
            this.ceiling = null;
            this.ceilings = prefill();
            return;
        }

        this.ceilings = null;
        // The envelope is bound over one sample per corner column and over the layers' block
        // heights, so the window shares this grid's corner indexing.
        DensityVolume xz = new DensityVolume(
            this.width,
            1,
            this.depth,
            grid.minBlockX(),
            0,
            grid.minBlockZ(),
            this.cellWidth,
            1,
            this.cellWidth
        );
        DensityVolume yRange = new DensityVolume(1, grid.sizeY(), 1, 0, grid.minBlockY(), 0, 1, this.cellHeight, 1);
        this.ceiling = envelope.bind(random, input.context(), xz, yRange, partial);
    }

    boolean hasFloors() {
        return this.floorsOffset >= 0;
    }

    void addCompanion(SurfaceCornerGrid companion) {
        if (this.companions == null) {
            this.companions = new ArrayList<>();
        }
        this.companions.add(companion);
    }

    void recordSkippedLayers(int count) {
        this.skippedLayers += count;
    }

    long skippedLayers() {
        return this.skippedLayers;
    }

    /**
     * Reads the column's floor, which must be stored as a whole number: 63.0 gives 63, while 63.5
     * casts to 63, fails the equality and yields Integer.MIN_VALUE, as do NaN, infinities and
     * values too large for int. Callers should check hasFloors first, since floorsOffset is -1
     * otherwise.
     */
    int floor(int column) {
        float value = this.upper[this.floorsOffset + column];
        int floor = (int) value;
        return value == floor && floor < Integer.MAX_VALUE ? floor : Integer.MIN_VALUE;
    }

    /**
     * Scans prefetched layers upward and records, per column, the top block of the highest layer
     * with a value at least negativeTolerance; a column with none keeps the bottom of the first
     * prefetched layer. Example: cellHeight 8, firstY 0, firstUpper 4 starts at 32, and a
     * qualifying value in layer 6 sets (0 + 6 + 1) * 8 = 56.
     */
    private int[] prefill() {
        int stride = this.width * this.depth;
        int min = (this.firstY + this.firstUpper) * this.cellHeight;
        int[] ends = new int[stride];
        Arrays.fill(ends, min);
        for (int y = this.firstUpper; y < this.levels.length; y++) {
            int end = (this.firstY + y + 1) * this.cellHeight;
            int offset = (y - this.firstUpper) * stride;
            for (int i = 0; i < stride; i++) {
                float value = this.upper[offset + i];
                if (value < this.negativeTolerance) {
                    continue;
                }
                ends[i] = end;
                // Values no higher than maximum plus the gap between maximum and tolerance are
                // cleared to NaN, so level resamples them from input; e.g. maximum 0 and tolerance
                // -0.5 clear values up to 0.5.
                if (value <= this.maximum + (this.maximum - this.negativeTolerance)) {
                    this.upper[offset + i] = Float.NaN;
                }
            }
        }
        return ends;
    }

    /**
     * Returns the highest answer among this grid and its companions.
     */
    int firstEmpty(DensityVolume chunk, int firstAir, int endY) {
        int end = firstEmptyGrid(chunk, firstAir, endY);
        if (this.companions != null) {
            for (SurfaceCornerGrid companion : this.companions) {
                end = Math.max(end, companion.firstEmptyGrid(chunk, firstAir, endY));
            }
        }
        return end;
    }

    private int firstEmptyGrid(DensityVolume chunk, int firstAir, int endY) {
        if (this.ceilings == null) {
            return this.ceiling.firstEmpty(chunk, firstAir, endY);
        }

        // Corner columns run from the cell holding the chunk's first block to one past the cell
        // holding its last, so both edges of each covered cell are read; e.g. cell width 4, chunk
        // blocks 16..31 and firstX 4 give x 0..4.
        int fromX = Math.floorDiv(chunk.minBlockX(), this.cellWidth) - this.firstX;
        int fromZ = Math.floorDiv(chunk.minBlockZ(), this.cellWidth) - this.firstZ;
        int toX = Math.floorDiv(chunk.maxBlockX(), this.cellWidth) - this.firstX + 1;
        int toZ = Math.floorDiv(chunk.maxBlockZ(), this.cellWidth) - this.firstZ + 1;
        // Starting at firstAir keeps the result from dropping below it; the final min clamps it to
        // endY.
        int end = firstAir;
        for (int z = fromZ; z <= toZ; z++) {
            for (int x = fromX; x <= toX; x++) {
                end = Math.max(end, this.ceilings[z * this.width + x]);
            }
        }
        return Math.min(end, endY);
    }

    /**
     * Bottom block of the cell layer holding endY - 1; with cellHeight 8, endY 65 gives 64 and
     * endY 64 gives 56.
     */
    int bandStart(int endY) {
        return Math.floorDiv(endY - 1, this.cellHeight) * this.cellHeight;
    }

    boolean isNonPositive(DensityVolume chunk, int bandStart) {
        if (!isGridNonPositive(chunk, bandStart)) {
            return false;
        }
        if (this.companions != null) {
            // A companion may use a different cell height, so each of its layers overlapping this
            // band, clipped to the chunk's vertical span, must pass too; e.g. band 64 of height 8
            // and a companion height of 4 checks layers 64 and 68.
            int min = Math.max(chunk.minBlockY(), bandStart);
            int end = Math.min(chunk.maxBlockY() + 1, bandStart + this.cellHeight);
            for (SurfaceCornerGrid companion : this.companions) {
                int start = Math.floorDiv(min, companion.cellHeight) * companion.cellHeight;
                for (int y = start; y < end; y += companion.cellHeight) {
                    if (!companion.isGridNonPositive(chunk, y)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isGridNonPositive(DensityVolume chunk, int bandStart) {
        int fromX = Math.floorDiv(chunk.minBlockX(), this.cellWidth) - this.firstX;
        int fromZ = Math.floorDiv(chunk.minBlockZ(), this.cellWidth) - this.firstZ;
        int toX = Math.floorDiv(chunk.maxBlockX(), this.cellWidth) - this.firstX + 1;
        int toZ = Math.floorDiv(chunk.maxBlockZ(), this.cellWidth) - this.firstZ + 1;
        int fromY = Math.floorDiv(bandStart, this.cellHeight) - this.firstY;

        // Prefetched layers are judged from the raw values alone: every corner in both of the
        // band's layers must sit strictly below negativeTolerance.
        if (this.ceilings != null && fromY >= this.firstUpper) {
            return gpuBandIsNegative(fromX, toX, fromZ, toZ, fromY);
        }
        // A true answer from the window is final; false falls through to sampling the corners.
        if (this.ceiling != null && this.ceiling.nonPositiveBand(fromY)) {
            return true;
        }

        // lowest starts at 0, so it is never above 0; highest starts at negative infinity and ends
        // at the largest corner read.
        float lowest = 0.0F;
        float highest = Float.NEGATIVE_INFINITY;
        for (int y = fromY; y <= fromY + 1; y++) {
            int base = levelOffset(y);
            float[] plane = level(y, fromX, toX, fromZ, toZ);
            for (int z = fromZ; z <= toZ; z++) {
                for (int x = fromX; x <= toX; x++) {
                    float value = plane[base + z * this.width + x];
                    // A non-finite corner or one at or above maximum ends the check with false
                    // before DensityCeiling.below is consulted.
                    if (!Float.isFinite(value) || value >= this.maximum) {
                        return false;
                    }
                    lowest = Math.min(lowest, value);
                    highest = Math.max(highest, value);
                }
            }
        }
        return DensityCeiling.below(lowest, highest, this.maximum);
    }

    private boolean gpuBandIsNegative(int fromX, int toX, int fromZ, int toZ, int y) {
        for (int layer = y; layer <= y + 1; layer++) {
            int base = levelOffset(layer);
            for (int z = fromZ; z <= toZ; z++) {
                for (int x = fromX; x <= toX; x++) {
                    // The negated comparison makes NaN, as left by prefill for corners to
                    // resample, fail the check.
                    if (!(this.upper[base + z * this.width + x] < this.negativeTolerance)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
        // Plain division suffices: covers rejects coordinates that are not multiples of the cell
        // size, and for exact multiples truncation equals floor division even when negative.
        int x = volume.minBlockX() / this.cellWidth - this.firstX;
        int y = volume.minBlockY() / this.cellHeight - this.firstY;
        int z = volume.minBlockZ() / this.cellWidth - this.firstZ;
        // Requests that don't step one cell per sample, start off a corner or run past the grid go
        // straight to input without caching.
        if (!covers(volume.minBlockX(), volume.stepBlockX(), volume.sizeX(), this.cellWidth, x, this.width)
            || !covers(volume.minBlockY(), volume.stepBlockY(), volume.sizeY(), this.cellHeight, y, this.levels.length)
            || !covers(volume.minBlockZ(), volume.stepBlockZ(), volume.sizeZ(), this.cellWidth, z, this.depth)) {
            this.input.sampleVolume(output, volume);
            return;
        }

        for (int dy = 0; dy < volume.sizeY(); dy++) {
            // Each layer's needed corners are filled by level before being copied into the output.
            int base = levelOffset(y + dy);
            float[] plane = level(
                y + dy,
                x,
                x + volume.sizeX() - 1,
                z,
                z + volume.sizeZ() - 1
            );
            for (int dz = 0; dz < volume.sizeZ(); dz++) {
                int offset = base + (z + dz) * this.width + x;
                for (int dx = 0; dx < volume.sizeX(); dx++) {
                    output.set(volume.indexUnchecked(dx, dy, dz), plane[offset + dx]);
                }
            }
        }
    }

    @Override
    public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
        int x = blockX / this.cellWidth - this.firstX;
        int y = blockY / this.cellHeight - this.firstY;
        int z = blockZ / this.cellWidth - this.firstZ;
        if (!covers(blockX, 1, 1, this.cellWidth, x, this.width)
            || !covers(blockY, 1, 1, this.cellHeight, y, this.levels.length)
            || !covers(blockZ, 1, 1, this.cellWidth, z, this.depth)) {
            return this.input.sampleValue(blockX, blockY, blockZ);
        }
        return level(y, x, x, z, z)[levelOffset(y) + z * this.width + x];
    }

    /**
     * True when the samples fall on consecutive corners from index start and end within limit; a
     * single sample may have any step. Example: cell 4, block -8, start 0, size 3, limit 5 passes,
     * while block -6 fails the alignment test.
     */
    private static boolean covers(int block, int step, int size, int cell, int start, int limit) {
        return (step == cell || size == 1)
            && block % cell == 0
            && start >= 0
            && start + size <= limit;
    }

    /**
     * Upper layers share the one upper array, offset by layer; each lower layer has its own plane,
     * so its offset is 0.
     */
    private int levelOffset(int y) {
        return this.upper != null && y >= this.firstUpper ? (y - this.firstUpper) * this.width * this.depth : 0;
    }

    /**
     * Samples any missing corner inside the given inclusive index box and returns the layer's
     * backing array, which callers index with levelOffset(y).
     */
    private float[] level(int y, int fromX, int toX, int fromZ, int toZ) {
        boolean prefetched = this.upper != null && y >= this.firstUpper;
        float[] plane = prefetched ? this.upper : this.levels[y];
        // Only a lower layer can be null here, since a prefetched layer uses upper.
        if (plane == null) {
            plane = new float[this.width * this.depth];
            Arrays.fill(plane, Float.NaN);
            this.levels[y] = plane;
        }
        int py = (this.firstY + y) * this.cellHeight;
        int base = levelOffset(y);
        for (int z = fromZ; z <= toZ; z++) {
            for (int x = fromX; x <= toX; x++) {
                int index = base + z * this.width + x;
                if (Float.isNaN(plane[index])
                    || prefetched && plane[index] == Float.NEGATIVE_INFINITY) {
                    plane[index] = this.input.sampleValue(
                        (this.firstX + x) * this.cellWidth,
                        py,
                        (this.firstZ + z) * this.cellWidth
                    );
                }
            }
        }
        return plane;
    }
}
