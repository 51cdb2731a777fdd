/*
 * Runs a compiled seed density grid on an OpenCL GPU and returns its values only after
 * spot-checking them against the CPU sampler for the same density. The open variants pick how the
 * density is compiled. They return null when no suitable runtime exists or compilation to a grid
 * fails. The device program is built on a background thread unless the runtime already caches it.
 * sample returns null while that build runs and after any failure or mismatch, which disables the
 * instance for good; sampleReady waits for the build first. This object's monitor, together with
 * the volatile flags, coordinates the build thread, waiting callers and close.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.concurrent.CancellationException;

import net.minecraft.SharedConstants;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 OpenCL 填充种子密度网格；部分输入列仍由 CPU 采样器求值。
 */
public final class SeedGridGpu implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    // Number of GPU values compared against the CPU sampler per sampled grid.
    private static final int CHECK_COUNT = 64;

    private final OpenCLRuntime runtime;
    private final OpenCLDensitySampler program;
    private final DensitySampler cpu;
    private final String densityType;
    /**
     * Samplers for grid inputs that are evaluated on the CPU, keyed by their column index in the
     * buffer built by cpuInputs.
     */
    private final java.util.Map<Integer, DensitySampler> cpuColumns;
    private final int columns;
    private final boolean partitioned;
    private final float negativeTolerance;
    private final boolean hasFloors;
    /**
     * Guarded by the monitor and never cleared, so the background build starts at most once per
     * instance.
     */
    private boolean compilationStarted;
    /**
     * Set only in close; once true, every sample call returns null.
     */
    private volatile boolean disabled;
    /**
     * True from startCompilation until finishCompilation runs on the build thread; waiters sleep
     * on this object's monitor while it holds.
     */
    private volatile boolean warming;
    /**
     * Set after the first result that passed validation; deviceName reports the device only from
     * then on.
     */
    private volatile boolean sampled;

    private SeedGridGpu(
            OpenCLRuntime runtime, DensityGraphCompiler.SeedGrid grid,
            RandomState randomState, DensityFunction density) {
        this.runtime = runtime;
        this.program = new OpenCLDensitySampler(grid);
        this.partitioned = grid.partitioned();
        this.negativeTolerance = grid.negativeTolerance();
        this.hasFloors = grid.hasFloors();
        // Reference sampler used for validation and exposed through cpu().
        this.cpu = randomState.getSampler(density);
        this.densityType = density.getClass().getSimpleName();
        this.columns = grid.columns();
        var inputs = new java.util.HashMap<Integer, DensitySampler>();
        grid.cpuColumns().forEach((index, root) ->
                inputs.put(index, randomState.getSampler(root)));
        this.cpuColumns = java.util.Map.copyOf(inputs);
    }

    /** 编译或载入指定的种子密度图；不能支持时返回 null。 */
    public static SeedGridGpu open(
            RandomState randomState, DensityFunction density, boolean partitioned) {
        return open(randomState, density, partitioned, null, null, 0.0F, false);
    }

    public static SeedGridGpu openSurfaceLevels(
            RandomState randomState, DensityFunction density) {
        return open(randomState, density, false, null, null, 0.0F, true);
    }

    public static SeedGridGpu openSeedCorners(
            RandomState randomState, DensityFunction density, float maximum) {
        return open(randomState, density, true, null, null, maximum, false);
    }

    public static SeedGridGpu open(
            RandomState randomState, DensityFunction density,
            DensityFunction seedDensity, InterpolatedFunction primary) {
        return open(randomState, density, true, seedDensity, primary, 0.0F, false);
    }

    /**
     * Shared path for the public variants. surfaceLevels selects compileSurfaceLevels. Otherwise a
     * non-null seedDensity first tries a floor-search grid, and then falls back to the plain
     * corner grid. A runtime or linkage failure while compiling or constructing is logged at info
     * level and returns null.
     */
    private static SeedGridGpu open(
            RandomState randomState, DensityFunction density,
            boolean partitioned, DensityFunction seedDensity,
            InterpolatedFunction primary, float maximum, boolean surfaceLevels) {
        if (SharedConstants.DEBUG_ENABLE_FARLANDS) return null;
        OpenCLRuntime runtime = OpenCLRuntime.tryCreateAccurateGpu();
        if (runtime == null) return null;
        try {
            var grid = surfaceLevels
                    ? compileSurfaceLevels(randomState, density)
                    : compile(randomState, density, partitioned,
                    seedDensity, primary, maximum);
            SeedGridGpu gpu = new SeedGridGpu(runtime, grid, randomState, density);
            // Only an uncached source starts a background build. A cached one leaves warming
            // false, so the first sample runs at once.
            if (!runtime.hasCachedProgram(grid.source())) gpu.startCompilation();
            return gpu;
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.info("种子密度使用 CPU：{}", exception.getMessage());
            return null;
        }
    }

    /**
     * A density that compileSeedGrid rejects is retried as a surface grid; an exception from that
     * second attempt reaches open's catch.
     */
    private static DensityGraphCompiler.SeedGrid compileSurfaceLevels(
            RandomState randomState, DensityFunction density) {
        try {
            return new DensityGraphCompiler(randomState).compileSeedGrid(density, false);
        } catch (UnsupportedOperationException ignored) {
            return new DensityGraphCompiler(randomState).compileSeedSurface(density);
        }
    }

    /**
     * A failed floor-search compile is logged at debug level and falls through to the corner-only
     * grid, which ignores primary.
     */
    private static DensityGraphCompiler.SeedGrid compile(
            RandomState randomState, DensityFunction density, boolean partitioned,
            DensityFunction seedDensity, InterpolatedFunction primary, float maximum) {
        if (seedDensity != null) {
            try {
                return new DensityGraphCompiler(randomState)
                        .compileSeedFloors(density, seedDensity, primary);
            } catch (UnsupportedOperationException exception) {
                LOGGER.debug("GPU 仅计算种子密度角点：{}", exception.getMessage());
            }
        }
        return new DensityGraphCompiler(randomState)
                .compileSeedGrid(density, partitioned, maximum);
    }

    /** 使用已验证的 GPU 路径采样一个体积；未就绪或验证失败时返回 null。 */
    public float[] sample(DensityVolume volume) {
        return sample(volume, null);
    }

    public float[] sample(DensityVolume volume, DensityVolume floorVolume) {
        if (disabled || warming) return null;
        try {
            float[] result = program.sampleGrid(runtime, volume,
                    hasFloors ? floorVolume : null, cpuInputs(volume));
            // A null result starts the one-time background build, and this call returns null.
            if (result == null) {
                startCompilation();
                return null;
            }
            // close may have run on another thread during sampling; the result is dropped in that
            // case.
            if (disabled) return null;
            // Every result is checked, not only the first; a single mismatch disables the GPU path
            // for the life of the instance.
            String failure = validationFailure(volume, result);
            if (failure != null) {
                disable(failure);
                return null;
            }
            sampled = true;
            return result;
        } catch (CancellationException exception) {
            throw exception;
        } catch (RuntimeException | LinkageError exception) {
            // A failure on an interrupted thread is reported as cancellation and leaves the GPU
            // path enabled.
            if (java.lang.Thread.currentThread().isInterrupted())
                throw new CancellationException("Seed noise sampling interrupted");
            disable(exception.getMessage());
            return null;
        }
    }

    /**
     * Samples each CPU column once per (x, z) on a one-block-high shape with y at 0, and packs the
     * raw float bits column by column. With a 16×16 volume, column 2 fills indices 512 to 767.
     * Columns without a CPU sampler stay zero.
     */
    private int[] cpuInputs(DensityVolume volume) {
        if (cpuColumns.isEmpty()) return null;
        var shape = new DensityVolume(
                volume.sizeX(), 1, volume.sizeZ(), volume.minBlockX(), 0,
                volume.minBlockZ(), volume.stepBlockX(), 1, volume.stepBlockZ());
        var context = SamplerContext.builder().enableCaches().build();
        // multiplyExact throws ArithmeticException on overflow; sample catches it and disables the
        // GPU path.
        int[] result = new int[Math.multiplyExact(shape.size(), columns)];
        cpuColumns.forEach((column, sampler) -> {
            try (ScopedDensityBuffer buffer = sampler.bind(context).sampleVolume(shape)) {
                for (int i = 0; i < shape.size(); i++)
                    result[column * shape.size() + i] = java.lang.Float.floatToRawIntBits(buffer.get(i));
            }
        });
        return result;
    }

    public float[] sampleReady(DensityVolume volume) {
        return sampleReady(volume, null);
    }

    /**
     * If the first attempt returns null and the instance is not disabled, this waits for any
     * running build and tries once more; a second null is returned as is.
     */
    public float[] sampleReady(DensityVolume volume, DensityVolume floorVolume) {
        float[] result = sample(volume, floorVolume);
        if (result == null && !disabled) {
            awaitCompilation();
            result = sample(volume, floorVolume);
        }
        return result;
    }

    /**
     * Loops because wait can wake spuriously; both finishCompilation and close call notifyAll. An
     * interrupt restores the thread's flag and becomes a CancellationException.
     */
    private synchronized void awaitCompilation() {
        while (warming && !disabled) {
            try {
                wait();
            } catch (InterruptedException exception) {
                java.lang.Thread.currentThread().interrupt();
                throw new CancellationException("Seed OpenCL compilation wait interrupted");
            }
        }
    }

    public boolean isCompiling() {
        return warming && !disabled;
    }

    /** Waits at most the given time for a running compilation, then samples. */
    public float[] sampleReady(
            DensityVolume volume, DensityVolume floorVolume, long maximumWaitNanos) {
        // The fixed deadline makes each wake-up recompute the remaining time instead of restarting
        // the full wait; a budget of zero or less skips waiting.
        long deadline = System.nanoTime() + maximumWaitNanos;
        synchronized (this) {
            while (isCompiling() && maximumWaitNanos > 0) {
                try {
                    java.util.concurrent.TimeUnit.NANOSECONDS.timedWait(
                            this, maximumWaitNanos);
                } catch (InterruptedException exception) {
                    java.lang.Thread.currentThread().interrupt();
                    throw new CancellationException("Seed OpenCL compilation wait interrupted");
                }
                maximumWaitNanos = deadline - System.nanoTime();
            }
        }
        // Samples even if the build is still running, in which case sample returns null.
        return sample(volume, floorVolume);
    }

    /**
     * Runs under the monitor, from open or after a null sample result. The build thread reaches
     * finishCompilation through finally even when prepareGrid fails.
     */
    private synchronized void startCompilation() {
        if (disabled || compilationStarted) return;
        compilationStarted = true;
        warming = true;
        Thread.ofPlatform().daemon().name("RoadWeaver seed OpenCL").start(() -> {
            try {
                if (!disabled) program.prepareGrid(runtime);
            } catch (RuntimeException | LinkageError exception) {
                disable(exception.getMessage());
            } finally {
                finishCompilation();
            }
        });
    }

    /**
     * close leaves the program open while warming, so an instance disabled during the build closes
     * its program here.
     */
    private synchronized void finishCompilation() {
        warming = false;
        notifyAll();
        if (disabled) program.close();
    }

    /**
     * Compares the GPU output with the CPU sampler at up to CHECK_COUNT spread indices. Returns a
     * message for the first mismatch, or null if all match.
     */
    private String validationFailure(DensityVolume volume, float[] gpuValues) {
        var context = SamplerContext.builder().enableCaches().build();
        int plane = volume.sizeX() * volume.sizeZ();
        int checks = Math.min(volume.size(), CHECK_COUNT);
        // With 1000 values and 64 checks, index = 999*check/63, so check 0 reads index 0, check 1
        // reads 15 and check 63 reads 999. A one-value volume gets one check at index 0 because
        // the divisor is clamped to 1.
        for (int check = 0; check < checks; check++) {
            // Spread the checks evenly over the volume, including both ends.
            int index = (int) ((long) (volume.size() - 1) * check / Math.max(1, checks - 1));
            int x, y, z;
            // Partitioned results are stored layer by layer, with x fastest, then z, then y. The
            // other layout keeps each column's y values together, with y fastest.
            if (partitioned) {
                int p = index % plane, layer = index / plane;
                x = p % volume.sizeX();
                z = p / volume.sizeX();
                y = layer;
            } else {
                int p = index / volume.sizeY();
                x = p % volume.sizeX();
                z = p / volume.sizeX();
                y = index % volume.sizeY();
            }
            x = volume.blockX(x); y = volume.blockY(y); z = volume.blockZ(z);
            float cpuValue = cpu.sampleValue(context, x, y, z);
            float gpuValue = gpuValues[index];
            // A non-finite CPU value never matches. A GPU value of negative infinity, when the
            // tolerance is finite, stands for any value below the tolerance, so the CPU value only
            // has to be below it. Otherwise the raw bits must be equal, which also tells 0.0 from
            // -0.0.
            boolean matches = !java.lang.Float.isFinite(cpuValue)
                    ? false
                    : gpuValue == Float.NEGATIVE_INFINITY
                    && java.lang.Float.isFinite(negativeTolerance)
                    ? cpuValue < negativeTolerance
                    : java.lang.Float.floatToRawIntBits(cpuValue)
                    == java.lang.Float.floatToRawIntBits(gpuValue);
            if (!matches) {
                return "GPU 与原版密度的浮点结果不一致 %s (%d, %d, %d) CPU=%s GPU=%s"
                        .formatted(densityType, x, y, z, cpuValue, gpuValue);
            }
        }
        return null;
    }

    /**
     * Logs only on the first call; later failures find disabled already set and return without
     * logging.
     */
    private synchronized void disable(String reason) {
        if (disabled) return;
        LOGGER.warn("种子密度回退到 CPU：{}", reason);
        close();
    }

    public DensitySampler cpu() {
        return cpu;
    }

    public float negativeTolerance() {
        return negativeTolerance;
    }

    /** 仅在已验证的 GPU 路径生成输出后返回设备名。 */
    public String deviceName() {
        // Returns an empty string until some sample has passed validation, and again once the
        // instance is disabled.
        return sampled && !disabled ? runtime.deviceName() : "";
    }

    @Override
    public synchronized void close() {
        // disabled is set before notifyAll, so callers blocked in awaitCompilation or the timed
        // wait stop waiting at once.
        disabled = true;
        notifyAll();
        // While compilation is running, the compilation thread closes the program when it finishes.
        if (!warming) program.close();
    }
}
