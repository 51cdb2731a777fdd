/*
 * Computes accurate per-column heightmaps for a noise-based generator by evaluating the final
 * density field on OpenCL and finishing each column in Java. The constructor first tries the
 * interpolated sampler and, only when that returns null, compiles the density graph into a plain
 * sampler, so at most one of the two is set. Chunk, position and grid requests all feed a
 * SamplingSession. The session fetches densities for batches of up to 64 columns, rebuilds a
 * NoiseChunk only when the chunk changes, and scans each column top-down through the aquifer to
 * derive three heights for a sink.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.syralia.roadweaver.core.metrics.AccurateSamplingStats;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightChunk;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightGrid;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightGridRequest;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.accurate.AccurateSamplingProgress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenCL 精采样程序。
 *
 * <p>OpenCL 评估 {@code finalDensity}；aquifer 仍在 Java 中借助 {@link NoiseChunk}
 * 逐列应用，并由此求出各高度图。
 */
final class OpenCLAccurateProgram implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /**
     * 每批提交给 OpenCL 的最大列数。
     */
    private static final int MAX_BATCH_COLUMNS = 64;
    /**
     * Order matters: index 0, 1 and 2 correspond to bits 1, 2 and 4 of the found mask in
     * sampleBatch.
     */
    private static final Heightmap.Types[] HEIGHTMAPS = {
            Heightmap.Types.WORLD_SURFACE_WG,
            Heightmap.Types.OCEAN_FLOOR_WG,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
    };

    private final NoiseGeneratorSettings settings;
    private final NoiseSettings noise;
    private final RandomState state;
    private final OpenCLDensitySampler sampler;
    private final OpenCLInterpolatedDensitySampler interpolatedSampler;
    private final AtomicBoolean loggedBatch = new AtomicBoolean();
    /**
     * Level minimum Y, reported for a heightmap when no block in the column passes its opacity
     * test.
     */
    private final int emptyHeight;

    private OpenCLAccurateProgram(LevelHeightAccessor level, NoiseGeneratorSettings settings, RandomState state) {
        this.settings = settings;
        this.state = state;
        // The clamped minY and height define the vertical range that every column samples.
        this.noise = settings.noiseSettings().clampToHeightAccessor(level);
        this.emptyHeight = level.getMinY();
        this.interpolatedSampler = OpenCLInterpolatedDensitySampler.tryCompile(state,
                settings.noiseRouter().finalDensity());
        // Exceptions from either compile path escape the constructor and are turned into a
        // CompileResult by compile.
        this.sampler = interpolatedSampler == null
                ? new OpenCLDensitySampler(new DensityGraphCompiler(state).compile(settings.noiseRouter().finalDensity()))
                : null;
    }

    static CompileResult compile(ServerLevel level, NoiseBasedChunkGenerator generator, RandomState state) {
        return compile(level, generator.generatorSettings().value(), state);
    }

    /**
     * Any RuntimeException becomes an unsupported result whose reason is the exception's toString,
     * so callers test supported() instead of catching.
     */
    static CompileResult compile(LevelHeightAccessor level, NoiseGeneratorSettings settings, RandomState state) {
        try {
            return new CompileResult(new OpenCLAccurateProgram(level, settings, state), null);
        } catch (RuntimeException e) {
            return new CompileResult(null, e.toString());
        }
    }

    /**
     * Each chunk is sampled separately as a 16 by 16 grid at its block origin, e.g. chunk (3, -2)
     * starts at block (48, -32). Duplicate keys are resampled and overwrite the earlier entry.
     */
    Map<Long, AccurateHeightChunk> sample(OpenCLRuntime runtime, Collection<Long> keys) {
        LinkedHashMap<Long, AccurateHeightChunk> result = new LinkedHashMap<>();
        for (long key : keys) {
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            AccurateHeightGrid grid = sampleGrid(runtime, new AccurateHeightGridRequest(
                    cx << 4, cz << 4, 16, 16, 1), null);
            result.put(key, new AccurateHeightChunk(cx, cz,
                    grid.worldSurface(), grid.oceanFloor(), grid.motionBlocking()));
        }
        return result;
    }

    Map<Long, AccurateHeightSample> samplePositions(OpenCLRuntime runtime, Collection<BlockPos> positions) {
        return samplePositions(runtime, positions, AccurateSamplingProgress.NONE);
    }

    Map<Long, AccurateHeightSample> samplePositions(OpenCLRuntime runtime, Collection<BlockPos> positions,
                                                    AccurateSamplingProgress progress) {
        checkInterrupted();
        // Deduplicates by XZ only: Y is ignored, the first position for a column wins and null
        // entries are skipped.
        LinkedHashMap<Long, BlockPos> unique = new LinkedHashMap<>();
        for (BlockPos p : positions) {
            if (p != null) {
                unique.putIfAbsent(AccurateHeightSample.key(p.getX(), p.getZ()), p);
            }
        }
        List<BlockPos> columns = new ArrayList<>(unique.values());
        // 按所在区块排序，使同一区块的列连续提交。
        columns.sort(Comparator
                .comparingInt((BlockPos column) -> column.getZ() >> 4)
                .thenComparingInt(column -> column.getX() >> 4));
        // Keys follow the chunk-sorted column order, not the caller's input order.
        LinkedHashMap<Long, AccurateHeightSample> result = new LinkedHashMap<>();
        try (SamplingSession sampling = new SamplingSession(runtime, columns.size(), progress,
                (pos, index, ws, of, mb) ->
                result.put(AccurateHeightSample.key(pos.getX(), pos.getZ()),
                        new AccurateHeightSample(ws, of, mb)))) {
            // Splits into slices of at most 64, e.g. 150 columns run as 0-64, 64-128 and 128-150.
            // The index passed to the sink is batch-local and unused here.
            for (int from = 0; from < columns.size(); from += MAX_BATCH_COLUMNS) {
                int to = Math.min(from + MAX_BATCH_COLUMNS, columns.size());
                sampling.sampleBatch(columns.subList(from, to), null);
            }
        }
        return result;
    }

    /**
     * Only reads the interrupt flag; the flag stays set after the CancellationException is thrown.
     */
    private static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("accurate sampling interrupted");
        }
    }

    /**
     * Index is the column's position within its batch when no index array is given, otherwise the
     * caller's sample index.
     */
    private interface HeightSink {
        void accept(BlockPos position, int index, int worldSurface, int oceanFloor, int motionBlocking);
    }

    /**
     * Keeps one NoiseChunk alive across batches so sorted or grid-ordered columns in the same
     * chunk reuse its aquifer. close() releases that chunk and must run when sampling ends, which
     * both callers ensure with try-with-resources.
     */
    private final class SamplingSession implements AutoCloseable {
        private final OpenCLRuntime runtime;
        private final int totalColumns;
        private final AccurateSamplingProgress progress;
        private final HeightSink sink;
        private final long started = System.nanoTime();
        /**
         * Cumulative across batches and reported to the progress callback.
         */
        private int completedColumns;
        /**
         * Meaningful only while chunk is non-null.
         */
        private long chunkKey;
        private NoiseChunk chunk;

        private SamplingSession(OpenCLRuntime runtime, int totalColumns,
                                AccurateSamplingProgress progress, HeightSink sink) {
            this.runtime = runtime;
            this.totalColumns = totalColumns;
            this.progress = progress;
            this.sink = sink;
        }

        /**
         * Density values are laid out column by column, value c * height + y, matching the order
         * sampleDensity builds them in. indices, when given, must hold at least columns.size()
         * entries.
         */
        private void sampleBatch(List<BlockPos> columns, int[] indices) {
            checkInterrupted();
            long start = System.nanoTime();
            int count = columns.size();
            int height = noise.height();
            OpenCLDensitySampler.Batch densityBatch = sampleDensity(runtime, columns);
            float[] density = densityBatch.values();
            long densityNanos = System.nanoTime() - start;
            for (int c = 0; c < count; c++) {
                BlockPos p = columns.get(c);
                int worldSurface = emptyHeight;
                int oceanFloor = emptyHeight;
                int motionBlocking = emptyHeight;
                int found = 0;
                long key = ChunkPos.pack(p.getX() >> 4, p.getZ() >> 4);
                // Closing before replacing releases the previous chunk's resources. Unsorted input
                // would still be correct, just rebuild chunks more often.
                if (chunk == null || chunkKey != key) {
                    close();
                    chunk = createAquiferChunk(key);
                    chunkKey = key;
                }
                // Scanning from the top means the first match for each heightmap is the highest
                // one. Heights are stored as the Y above that block, e.g. minY -64 and y = 100
                // give blockY 36 and height 37.
                for (int y = height - 1; y >= 0; y--) {
                    int blockY = noise.minY() + y;
                    BlockState material = chunk.aquifer().computeSubstance(
                            p.getX(), blockY, p.getZ(), density[c * height + y]);
                    // A null substance from the aquifer is treated as the generator's default
                    // solid block.
                    if (material == null) {
                        material = settings.defaultBlock();
                    }
                    if ((found & 1) == 0 && HEIGHTMAPS[0].isOpaque().test(material)) {
                        worldSurface = blockY + 1;
                        found |= 1;
                    }
                    if ((found & 2) == 0 && HEIGHTMAPS[1].isOpaque().test(material)) {
                        oceanFloor = blockY + 1;
                        found |= 2;
                    }
                    if ((found & 4) == 0 && HEIGHTMAPS[2].isOpaque().test(material)) {
                        motionBlocking = blockY + 1;
                        found |= 4;
                    }
                    // All three bits set means every heightmap is resolved, so the lower part of
                    // the column is skipped.
                    if (found == 7) {
                        break;
                    }
                }
                sink.accept(p, indices == null ? c : indices[c], worldSurface, oceanFloor, motionBlocking);
            }
            completedColumns += count;
            long batchNanos = System.nanoTime() - start;
            AccurateSamplingStats.recordGpuColumnBatch(count, batchNanos, densityBatch.kernelNanos());
            // Only the interpolated path reports a kernel stage breakdown, with the other three
            // stages recorded as zero.
            if (interpolatedSampler != null) {
                AccurateSamplingStats.recordGpuKernelStages(densityBatch.kernelNanos(),
                        0L, 0L, 0L);
            }
            // compareAndSet ensures a single log line per program instance even when several
            // threads sample at once.
            if (loggedBatch.compareAndSet(false, true)) {
                LOGGER.info("OpenCL 精采样首批 columns={} sharedLattice={} totalMs={} densityMs={} kernelMs={}",
                        count, interpolatedSampler != null, batchNanos / 1_000_000L,
                        densityNanos / 1_000_000L, densityBatch.kernelNanos() / 1_000_000L);
            }
            // Progress may be null, as sample passes null through sampleGrid.
            if (progress != null) {
                progress.onBatch(new AccurateSamplingProgress.Batch(completedColumns, totalColumns, count,
                        System.nanoTime() - started, batchNanos, densityBatch.kernelNanos()));
            }
        }

        @Override
        public void close() {
            if (chunk != null) {
                chunk.close();
                chunk = null;
            }
        }
    }

    /**
     * Builds a 16 by height by 16 density volume at the chunk's block origin to back the aquifer.
     * Fluids below min(-54, sea level) are lava, and everything else uses the default fluid at sea
     * level. With sea level 63 the lava cutoff is -54; with sea level -60 it is -60.
     */
    private NoiseChunk createAquiferChunk(long key) {
        DensityVolume volume = new DensityVolume(16, Math.max(1, noise.height()), 16,
                ChunkPos.getX(key) << 4, noise.minY(), ChunkPos.getZ(key) << 4);
        int lavaLevel = Math.min(-54, settings.seaLevel());
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus fluid = new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
        return new NoiseChunk(state, null, settings,
                (x, y, z) -> y < lavaLevel ? lava : fluid,
                Blender.empty(), volume);
    }

    private OpenCLDensitySampler.Batch sampleDensity(OpenCLRuntime runtime, List<BlockPos> columns) {
        if (interpolatedSampler != null) {
            return interpolatedSampler.sample(runtime, columns, noise);
        }
        int height = noise.height();
        // multiplyExact throws ArithmeticException instead of wrapping on overflow. For example,
        // 64 columns with height 384 need 64 * 384 * 3 = 73,728 ints.
        int[] xyz = new int[Math.multiplyExact(Math.multiplyExact(columns.size(), height), 3)];
        for (int c = 0; c < columns.size(); c++) {
            BlockPos p = columns.get(c);
            for (int y = 0; y < height; y++) {
                // Each (x, y, z) triple sits at the same column-major position that sampleBatch
                // later reads from the density array.
                int i = (c * height + y) * 3;
                xyz[i] = p.getX();
                xyz[i + 1] = noise.minY() + y;
                xyz[i + 2] = p.getZ();
            }
        }
        return sampler.sampleTimed(runtime, xyz, OpenCLSubmissionPriority.ACCURATE, 0);
    }

    /**
     * 采样任意矩形地面网格。每列只从顶部向下扫描一次：
     * OpenCL 仅评估 {@code finalDensity}，Java 应用 Aquifer，并在同一次
     * 扫描中同时求出 WORLD_SURFACE_WG / OCEAN_FLOOR_WG / MOTION_BLOCKING_NO_LEAVES。
     */
    AccurateHeightGrid sampleGrid(OpenCLRuntime runtime, AccurateHeightGridRequest request,
                                   AccurateSamplingProgress progress) {
        checkInterrupted();
        int[] ws = new int[request.sampleCount()];
        int[] of = new int[ws.length];
        int[] mb = new int[ws.length];
        // The cursor yields sample indices in its own order; results are written back by index, so
        // that order does not affect the output arrays.
        OpenCLGridColumns cursor = new OpenCLGridColumns(request);
        List<BlockPos> columns = new ArrayList<>(MAX_BATCH_COLUMNS);
        int[] indices = new int[MAX_BATCH_COLUMNS];
        try (SamplingSession sampling = new SamplingSession(runtime, request.sampleCount(), progress,
                (position, sampleIndex, surface, floor, motion) -> {
            ws[sampleIndex] = surface;
            of[sampleIndex] = floor;
            mb[sampleIndex] = motion;
        })) {
            while (cursor.hasNext()) {
                int index = cursor.nextInt();
                // indices stays parallel to columns; only the first columns.size() entries are
                // valid for the current batch.
                indices[columns.size()] = index;
                // Y is a placeholder, since density sampling always covers the full noise height
                // range.
                columns.add(new BlockPos(request.blockX(index), 0, request.blockZ(index)));
                // Flushes when the batch reaches 64 or the cursor is exhausted, so the final
                // partial batch is also sampled. An empty request samples nothing and returns
                // empty arrays.
                if (columns.size() != MAX_BATCH_COLUMNS && cursor.hasNext()) {
                    continue;
                }
                sampling.sampleBatch(columns, indices);
                // Clearing resets the batch; indices is simply overwritten from slot 0 by the next
                // columns.
                columns.clear();
            }
        }
        return new AccurateHeightGrid(request, ws, of, mb);
    }

    @Override
    public void close() {
        // Closes whichever density sampler was built; NoiseChunks belong to sessions and are
        // closed there.
        if (sampler != null) sampler.close();
        if (interpolatedSampler != null) interpolatedSampler.close();
    }

    /**
     * Exactly one of program and unsupportedReason is set by compile.
     */
    record CompileResult(OpenCLAccurateProgram program, String unsupportedReason) {
        boolean supported() {
            return program != null;
        }
    }
}
