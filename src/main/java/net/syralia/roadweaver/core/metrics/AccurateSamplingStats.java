package net.syralia.roadweaver.core.metrics;

import java.util.concurrent.atomic.LongAdder;

/** Counts the columns that accurate sampling computed on the GPU, and the time it took. */
public final class AccurateSamplingStats {
    private static final LongAdder COLUMNS = new LongAdder();
    private static final LongAdder BATCH_NANOS = new LongAdder();
    private static final LongAdder KERNEL_NANOS = new LongAdder();
    private static final LongAdder[] STAGE_NANOS = {new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder()};

    private AccurateSamplingStats() {
    }

    public static void recordGpuColumnBatch(int columns, long batchNanos, long kernelNanos) {
        COLUMNS.add(columns);
        BATCH_NANOS.add(batchNanos);
        KERNEL_NANOS.add(kernelNanos);
    }

    public static void recordGpuKernelStages(long density, long second, long third, long fourth) {
        STAGE_NANOS[0].add(density);
        STAGE_NANOS[1].add(second);
        STAGE_NANOS[2].add(third);
        STAGE_NANOS[3].add(fourth);
    }

    public static long gpuColumns() {
        return COLUMNS.sum();
    }

    /** GPU columns per second of batch time. */
    public static double gpuColumnsPerSecond() {
        long nanos = BATCH_NANOS.sum();
        return nanos == 0 ? 0.0D : COLUMNS.sum() * 1.0e9D / nanos;
    }
}
