/*
 * Decides whether a tile sample should block on a still-compiling GPU kernel for up to two
 * seconds. completed keeps a running CPU tile time. Batch publishes the count of tiles left
 * through a scoped value while its task runs. sample weighs both to judge whether one wait pays
 * off.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.syralia.roadweaver.terrain.opencl.SeedGridGpu;

/**
 * GPU 热身是有上限的等待决策；优化结果只能来自真实 OpenCL 输出，不能在这里伪造。
 */
final class SeedGpuWait {

    private static final long LIMIT = TimeUnit.SECONDS.toNanos(2L);
    private static final long TRANSFER_NANOS = TimeUnit.MILLISECONDS.toNanos(4L);
    private static final ScopedValue<Batch> ACTIVE_BATCH = ScopedValue.newInstance();

    private final AtomicBoolean used = new AtomicBoolean();
    private volatile long cpuTileNanos;

    /**
     * With fewer than 16 tiles there is no batch, so sample sees a count of zero and never waits.
     */
    static Batch batch(long count) {
        return count >= 16L ? new Batch(count) : null;
    }

    void completed(long elapsed, boolean cpu) {
        if (!cpu) return;
        var previous = cpuTileNanos;
        // Moves a quarter of the way toward each CPU timing: 100 ms then 180 ms gives 120 ms. The
        // first timing is taken directly.
        cpuTileNanos = previous == 0L ? elapsed : previous + ((elapsed - previous) / 4L);
    }

    static float[] sample(
            SeedGpuWait policy, SeedGridGpu gpu, DensityVolume grid, DensityVolume tile) {
        if (policy == null) return gpu.sampleReady(grid, tile);
        var values = gpu.sample(grid, tile);
        if (values != null || !gpu.isCompiling()) return values;
        var remaining = ACTIVE_BATCH.isBound() ? ACTIVE_BATCH.get().remaining.get() : 0L;
        var saving = (policy.cpuTileNanos / 2L) - TRANSFER_NANOS;
        // Waits only if the saving per tile times the tiles left covers the limit. For example,
        // 100 tiles need 20 ms per tile, which means a CPU tile of at least 48 ms. The count check
        // runs first, so the division never sees zero. compareAndSet allows one wait per policy.
        if (remaining < 16L || saving < LIMIT / remaining || !policy.used.compareAndSet(false, true)) {
            return null;
        }
        return gpu.sampleReady(grid, tile, LIMIT);
    }

    static final class Batch {

        private final AtomicLong remaining;

        Batch(long count) {
            remaining = new AtomicLong(count);
        }

        void run(Runnable task) {
            ScopedValue.where(ACTIVE_BATCH, this).run(task);
        }

        void tileFinished() {
            remaining.updateAndGet(count -> Math.max(0L, count - 1L));
        }

        void stop() {
            remaining.set(0L);
        }
    }
}
