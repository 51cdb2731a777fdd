/*
 * Finds, per column, the height and kind of the topmost non-air substance an aquifer yields over a
 * sampled volume. It reuses per-cell fluid statuses across a whole tile. bind creates a Tile for a
 * volume, group makes a Group per sub-volume, and each Group scans columns in surface; endOfSearch
 * and solidMask use the same per-layer pressure ceilings. Cell statuses are computed once per tile
 * in status and are also written into the aquifer's own caches through SeedAquiferAccess. The
 * aquifer's surface-level function is served from a quart-spaced grid sampled once per tile, on
 * the GPU when one is open.
 */
package net.syralia.roadweaver.terrain.prediction;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.syralia.roadweaver.terrain.opencl.SeedGridGpu;

final class BaseColumnAquifers {
    /**
     * WIDTH and HEIGHT are the horizontal and vertical spacing of the aquifer cell grid, and
     * OFFSET shifts the horizontal cell boundaries. The jitter bounds limit how far a cell's
     * sample point moves from its corner.
     */
    private static final int WIDTH = 16;
    private static final int OFFSET = 5;
    private static final int HEIGHT = 12;
    private static final int HORIZONTAL_JITTER = 10;
    private static final int VERTICAL_JITTER = 9;
    private static final int PRESSURE_PADDING = 5;

    /**
     * Marks an unfilled pressure ceiling; uniform layers store Integer.MIN_VALUE + 1 instead, so
     * the two never collide.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;

    private final Aquifer.Config config;
    private final Aquifer.FluidPicker fluids;
    private final PositionalRandomFactory random;
    private final DensityFunction surface;
    private final int lavaCutoff;
    private final boolean defaultBlockWater;
    private final int globalSurface;
    private final SeedGridGpu gpu;

    BaseColumnAquifers(NoiseGeneratorSettings settings, RandomState state, boolean useGpu) {
        this(settings, state, useGpu, BatchedSeedHeightSampler.fluidPicker(settings),
                BatchedSeedHeightSampler.LAVA_LEVEL);
    }

    BaseColumnAquifers(NoiseGeneratorSettings settings,
            RandomState state,
            boolean useGpu,
            Aquifer.FluidPicker fluids,
            int lavaLevel) {
        // With no aquifer config, tiles allocate no cell storage, groups get a null aquifer, and
        // surface relies on the fluid picker alone.
        this.config = settings.aquifers().orElse(null);
        this.fluids = fluids;
        this.defaultBlockWater = settings.defaultBlock().getFluidState().is(FluidTags.WATER);
        this.random = state.getOrCreateRandomFactory(Identifier.withDefaultNamespace("aquifer"));
        // The branch-optimized copy is what gets sampled, but the shared sampler set still matches
        // requests on the config's original function.
        this.surface = this.config == null ? null : SeedSurfaceSampler.optimizeBranches(this.config.surfaceLevel());
        this.gpu = this.config == null || !useGpu
                ? null
                : SeedGridGpu.openSurfaceLevels(state, this.config.surfaceLevel());
        this.lavaCutoff = Math.min(lavaLevel, settings.seaLevel());
        // When the default fluid is air, column scans start from lavaCutoff instead of sea level.
        this.globalSurface = settings.defaultFluid().isAir() ? this.lavaCutoff : settings.seaLevel();
    }

    String deviceName() {
        return this.gpu == null ? "" : this.gpu.deviceName();
    }

    void close() {
        if (this.gpu != null) {
            this.gpu.close();
        }
    }

    Tile bind(SamplerContext context, DensitySamplerSet samplers, DensityVolume volume) {
        return new Tile(volume, samplers, context);
    }

    final class Tile {
        private final DensitySamplerSet samplers;
        private final int firstX;
        private final int firstY;
        private final int firstZ;
        private final int width;
        private final int depth;
        private final long[] positions;
        private final Aquifer.FluidStatus[] statuses;

        Tile(DensityVolume volume, DensitySamplerSet samplers, SamplerContext context) {
            // Bounds reach one layer below the volume's lowest layer and one cell past its last
            // index on each axis, because pressureCeiling reads layers gy - 1 to gy + 1 and cells
            // x + 1 and z + 1. For example, blocks 0 to 15 give cells -1 and 0, so firstX = -1 and
            // width = 3.
            this.firstX = gridXZ(volume.minBlockX());
            this.firstY = gridY(volume.minBlockY()) - 1;
            this.firstZ = gridXZ(volume.minBlockZ());
            this.width = gridXZ(volume.maxBlockX()) - this.firstX + 2;
            this.depth = gridXZ(volume.maxBlockZ()) - this.firstZ + 2;
            int height = gridY(volume.maxBlockY()) - this.firstY + 2;
            int count = BaseColumnAquifers.this.config == null ? 0 : this.width * this.depth * height;
            this.positions = new long[count];
            this.statuses = new Aquifer.FluidStatus[count];
            this.samplers = BaseColumnAquifers.this.config == null ? samplers : shareSurface(samplers, context);
        }

        private DensitySamplerSet shareSurface(DensitySamplerSet samplers, SamplerContext context) {
            // The window starts at the first cell's corner and reaches the quart position at or
            // below the farthest jittered point. With width 3 that point is 2 * 16 + 9 = 41 blocks
            // in, and QuartPos.fromBlock(41) = 10, so 11 samples span offsets 0 to 40.
            DensityVolume volume = new DensityVolume(
                    QuartPos.fromBlock((this.width - 1) * WIDTH + HORIZONTAL_JITTER - 1) + 1,
                    1,
                    QuartPos.fromBlock((this.depth - 1) * WIDTH + HORIZONTAL_JITTER - 1) + 1,
                    this.firstX * WIDTH,
                    0,
                    this.firstZ * WIDTH,
                    4,
                    1,
                    4);
            DensitySampler.Bound levels = new SurfaceLevels(
                    samplers.get(BaseColumnAquifers.this.surface),
                    volume,
                    BaseColumnAquifers.this.gpu).bind(context);
            // Matches only the config's surfaceLevel function by reference; every other function
            // goes to the original set.
            return function -> function == BaseColumnAquifers.this.config.surfaceLevel() ? levels : samplers.get(function);
        }

        Group group(DensityVolume volume) {
            Aquifer aquifer = BaseColumnAquifers.this.config == null
                    ? null
                    : BaseColumnAquifers.this.config.create(
                            this.samplers,
                            BaseColumnAquifers.this.random,
                            volume,
                            BaseColumnAquifers.this.fluids);
            return new Group(aquifer, volume);
        }

        private Aquifer.FluidStatus status(SeedAquiferAccess aquifer, int gx, int gy, int gz) {
            // Layout is x fastest, then z, then y, counted from the tile's first cell.
            int index = ((gy - this.firstY) * this.depth + gz - this.firstZ) * this.width + gx - this.firstX;
            Aquifer.FluidStatus status = this.statuses[index];
            long position;
            if (status == null) {
                RandomSource source = BaseColumnAquifers.this.random.at(gx, gy, gz);
                // The nextInt calls must stay in x, y, z order, since the per-cell random source
                // gives a fixed sequence.
                int x = gx * WIDTH + source.nextInt(HORIZONTAL_JITTER);
                int y = gy * HEIGHT + source.nextInt(VERTICAL_JITTER);
                int z = gz * WIDTH + source.nextInt(HORIZONTAL_JITTER);
                position = BlockPos.asLong(x, y, z);
                // Coordinates are read back from the packed long, so computeFluid sees exactly the
                // position stored in both caches.
                status = aquifer.roadweaver$computeFluid(
                        BlockPos.getX(position),
                        BlockPos.getY(position),
                        BlockPos.getZ(position));
                this.positions[index] = position;
                this.statuses[index] = status;
            } else {
                position = this.positions[index];
            }
            // Reused and fresh statuses alike are copied into the aquifer's location and status
            // caches at its local index.
            int local = aquifer.roadweaver$getIndex(gx, gy, gz);
            aquifer.roadweaver$getAquiferLocationCache()[local] = position;
            aquifer.roadweaver$getAquiferCache()[local] = status;
            return status;
        }

        final class Group {
            private final Aquifer aquifer;
            private final SeedAquiferAccess access;
            private final int gx;
            private final int gz;
            private final int minGridY;
            private final int firstAirY;
            private final int[] pressureCeilings;
            private final int[] fluidCeilings;
            private final Aquifer.FluidStatus[] uniformFluids;

            Group(Aquifer aquifer, DensityVolume volume) {
                this.aquifer = aquifer;
                this.access = aquifer instanceof SeedAquiferAccess seed ? seed : null;
                this.gx = gridXZ(volume.minBlockX());
                this.gz = gridXZ(volume.minBlockZ());
                this.minGridY = gridY(volume.minBlockY());
                // Without an aquifer, every height counts as at or above firstAirY; without
                // SeedAquiferAccess, none in the volume does. Otherwise it is one above the
                // aquifer's skip-sampling height, clamped between the volume's bottom and one past
                // its top.
                this.firstAirY = aquifer == null
                        ? volume.minBlockY()
                        : this.access == null
                                ? volume.maxBlockY() + 1
                                : (int) Math.clamp(
                                        this.access.roadweaver$getSkipSamplingAboveY() + 1L,
                                        volume.minBlockY(),
                                        volume.maxBlockY() + 1L);
                // One slot per grid layer, from the volume's lowest layer to the layer holding
                // firstAirY. These arrays stay null without SeedAquiferAccess, and every method
                // checks access before using them.
                this.pressureCeilings = this.access == null
                        ? null
                        : new int[gridY(this.firstAirY) - this.minGridY + 1];
                this.fluidCeilings = this.access == null ? null : new int[this.pressureCeilings.length];
                this.uniformFluids = this.access == null ? null : new Aquifer.FluidStatus[this.pressureCeilings.length];
                if (this.pressureCeilings != null) {
                    Arrays.fill(this.pressureCeilings, UNKNOWN);
                }
            }

            /**
             * Scans down one layer at a time from below firstAirY, stopping at the higher of
             * terrainEnd and lavaCutoff. It returns one above the highest height that lies under
             * its layer's pressure ceiling; uniform layers never qualify, since their ceiling
             * minus one is Integer.MIN_VALUE. For example, y = 39 is in layer 3 (heights 35 to
             * 46); a ceiling of 30 gives 29, which is in layer 2, so the scan moves to 34 and
             * returns 30 if that layer's ceiling is also 30.
             */
            int endOfSearch(int terrainEnd) {
                int y = this.firstAirY - 1;
                if (this.access == null) {
                    return Math.max(terrainEnd, this.firstAirY);
                }
                while (y >= Math.max(terrainEnd, BaseColumnAquifers.this.lavaCutoff)) {
                    int ceiling = pressureCeilingAt(y);
                    int highestPossible = Math.min(y, ceiling - 1);
                    if (highestPossible >= Math.max(terrainEnd, BaseColumnAquifers.this.lavaCutoff)
                            && gridY(highestPossible) == gridY(y)) {
                        return highestPossible + 1;
                    }
                    // Moves to the top height of the layer below.
                    y = gridY(y) * HEIGHT - 2;
                }
                return terrainEnd;
            }

            Aquifer aquifer() {
                return this.aquifer;
            }

            void surface(DensityVolume volume, int floor, int x, int z, int index, int[] surfaces, boolean[] water) {
                // Starts one below the higher of globalSurface and firstAirY, capped at the
                // volume's top.
                int y = Math.min(volume.maxBlockY(), Math.max(BaseColumnAquifers.this.globalSurface, this.firstAirY) - 1);
                while (y >= Math.max(floor, volume.minBlockY())) {
                    BlockState state = null;
                    if (this.access != null && y < this.firstAirY) {
                        int gy = gridY(y);
                        // Called for its side effect of filling this layer's fluidCeilings and
                        // uniformFluids entries, which the next lines read.
                        pressureCeilingAt(y);
                        int layer = gy - this.minGridY;
                        int ceiling = Math.max(this.fluidCeilings[layer], BaseColumnAquifers.this.lavaCutoff);
                        if (y >= ceiling) {
                            // Jump straight below the fluid ceiling or into the next grid layer.
                            y = Math.max(ceiling - 1, gy * HEIGHT - 2);
                            continue;
                        }
                        Aquifer.FluidStatus uniform = this.uniformFluids[layer];
                        if (uniform != null) {
                            state = y < BaseColumnAquifers.this.lavaCutoff
                                    ? BaseColumnAquifers.this.fluids.computeFluid(x, y, z).at(y)
                                    : uniform.at(y);
                            if (state.isAir() && y >= BaseColumnAquifers.this.lavaCutoff) {
                                // Air in a uniform layer at or above lavaCutoff skips down to the
                                // cutoff or the next layer's top.
                                y = Math.max(BaseColumnAquifers.this.lavaCutoff - 1, gy * HEIGHT - 2);
                                continue;
                            }
                        }
                    }
                    if (state == null) {
                        state = this.aquifer == null
                                ? BaseColumnAquifers.this.fluids.computeFluid(x, y, z).at(y)
                                : this.aquifer.computeSubstance(x, y, z, Double.NEGATIVE_INFINITY);
                    }
                    if (state != null && !state.isAir()) {
                        surfaces[index] = y + 1;
                        water[index] = state.getFluidState().is(FluidTags.WATER);
                        return;
                    }
                    y--;
                }
                // When no non-air state is found, the floor is the surface. It counts as water
                // only above the volume's bottom and when the default block holds water.
                surfaces[index] = floor;
                water[index] = floor > volume.minBlockY() && BaseColumnAquifers.this.defaultBlockWater;
            }

            private int pressureCeilingAt(int y) {
                int gy = gridY(y);
                int index = gy - this.minGridY;
                int ceiling = this.pressureCeilings[index];
                if (ceiling == UNKNOWN) {
                    ceiling = pressureCeiling(gy);
                    this.pressureCeilings[index] = ceiling;
                }
                return ceiling;
            }

            /**
             * Bit i stands for height start + i. Within each layer, from the higher of start and
             * lavaCutoff up to the lower of end and firstAirY, it sets the heights below that
             * layer's pressure ceiling. Without SeedAquiferAccess all of them are set, and uniform
             * layers set none. For example, with start 20 the first layer ends at 23, and a
             * ceiling of 22 sets bits 0 and 1.
             */
            long solidMask(int start, int end) {
                int y = Math.max(start, BaseColumnAquifers.this.lavaCutoff);
                int limit = Math.min(end, this.firstAirY);
                long mask = 0L;
                while (y < limit) {
                    int next = Math.min(limit, (gridY(y) + 1) * HEIGHT - 1);
                    int ceiling = this.access == null ? next : Math.min(next, pressureCeilingAt(y));
                    if (ceiling > y) {
                        mask |= ((1L << (ceiling - y)) - 1L) << (y - start);
                    }
                    y = next;
                }
                return mask;
            }

            /**
             * Reads the twelve cells spanning layers gridY - 1 to gridY + 1 and the corner cell's
             * 2 × 2 columns. It records the highest fluid level and whether every status equals
             * the first. A uniform block returns Integer.MIN_VALUE + 1; otherwise it returns the
             * highest level plus PRESSURE_PADDING, capped at Integer.MAX_VALUE through long
             * arithmetic.
             */
            private int pressureCeiling(int gridY) {
                Aquifer.FluidStatus first = status(this.access, this.gx, gridY - 1, this.gz);
                int highest = first.fluidLevel();
                boolean uniform = true;
                for (int gy = gridY - 1; gy <= gridY + 1; gy++) {
                    for (int z = this.gz; z <= this.gz + 1; z++) {
                        for (int x = this.gx; x <= this.gx + 1; x++) {
                            Aquifer.FluidStatus fluid = status(this.access, x, gy, z);
                            uniform &= first.equals(fluid);
                            highest = Math.max(highest, fluid.fluidLevel());
                        }
                    }
                }
                int layer = gridY - this.minGridY;
                this.fluidCeilings[layer] = highest;
                if (uniform) {
                    this.uniformFluids[layer] = first;
                }
                return uniform
                        ? Integer.MIN_VALUE + 1
                        : (int) Math.min(Integer.MAX_VALUE, highest + (long) PRESSURE_PADDING);
            }
        }
    }

    /**
     * Cells start OFFSET past each multiple of WIDTH: blocks 5 to 20 are cell 0, and block 4 is
     * cell -1.
     */
    private static int gridXZ(int coordinate) {
        return Math.floorDiv(coordinate - OFFSET, WIDTH);
    }

    /**
     * Layer g covers heights g * 12 - 1 to g * 12 + 10, so y = -1 is layer 0 and y = 11 is layer
     * 1.
     */
    private static int gridY(int y) {
        return Math.floorDiv(y + 1, HEIGHT);
    }

    /**
     * Samples the surface-level function once over the window and answers reads from that grid.
     * Requests it cannot serve go to the wrapped sampler, and single off-window points are
     * memoized by their x, z pair.
     */
    private static final class SurfaceLevels implements DensitySampler {
        private final DensitySampler.Bound source;
        private final DensityVolume window;
        private final Long2FloatOpenHashMap outside = new Long2FloatOpenHashMap();
        private final SeedGridGpu gpu;
        private float[] levels;

        SurfaceLevels(DensitySampler.Bound source, DensityVolume window, SeedGridGpu gpu) {
            this.source = source;
            this.window = window;
            this.gpu = gpu;
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            // Only a single-layer, quart-stepped request at y = 0 whose first and last points both
            // lie in the window is copied from the grid; anything else is delegated whole.
            if (volume.minBlockY() != 0 || volume.sizeY() != 1
                    || volume.stepBlockX() != 4 || volume.stepBlockZ() != 4
                    || !covers(volume.minBlockX(), volume.minBlockZ())
                    || !covers(volume.blockX(volume.sizeX() - 1), volume.blockZ(volume.sizeZ() - 1))) {
                this.source.sampleVolume(output, volume);
                return;
            }

            float[] values = levels();
            int x0 = QuartPos.fromBlock(volume.minBlockX() - this.window.minBlockX());
            int z0 = QuartPos.fromBlock(volume.minBlockZ() - this.window.minBlockZ());
            for (int z = 0; z < volume.sizeZ(); z++) {
                // The grid has one y layer with x fastest, so row z starts at (z0 + z) * sizeX.
                int offset = (z0 + z) * this.window.sizeX() + x0;
                for (int x = 0; x < volume.sizeX(); x++) {
                    output.set(volume.indexUnchecked(x, 0, z), values[offset + x]);
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // (x | z) % 4 is zero exactly when both coordinates are multiples of 4, negatives
            // included.
            if (y != 0 || (x | z) % 4 != 0) {
                return this.source.sampleValue(x, y, z);
            }
            if (covers(x, z)) {
                return levels()[this.window.indexUnchecked(
                        QuartPos.fromBlock(x - this.window.minBlockX()),
                        0,
                        QuartPos.fromBlock(z - this.window.minBlockZ()))];
            }
            // ChunkPos.pack serves only to fold x and z into one long key.
            return this.outside.computeIfAbsent(
                    ChunkPos.pack(x, z),
                    key -> this.source.sampleValue(ChunkPos.getX(key), 0, ChunkPos.getZ(key)));
        }

        private boolean covers(int x, int z) {
            return (x | z) % 4 == 0
                    && x >= this.window.minBlockX() && x <= this.window.maxBlockX()
                    && z >= this.window.minBlockZ() && z <= this.window.maxBlockZ();
        }

        private float[] levels() {
            // Tries the GPU first. If there is no GPU or it returns null, the window is sampled on
            // the CPU and copied out before the scoped buffer closes.
            if (this.levels == null && this.gpu != null) {
                this.levels = this.gpu.sample(this.window);
            }
            if (this.levels == null) {
                try (ScopedDensityBuffer values = this.source.sampleVolume(this.window)) {
                    float[] grid = new float[this.window.size()];
                    for (int i = 0; i < grid.length; i++) {
                        grid[i] = values.get(i);
                    }
                    this.levels = grid;
                }
            }
            return this.levels;
        }
    }
}
