package net.syralia.roadweaver.core.metrics;

/** Told the columns that accurate sampling computed on the GPU and the time it took; nothing here reads them. */
public final class AccurateSamplingStats {
    private AccurateSamplingStats() {
    }

    public static void recordGpuColumnBatch(int columns, long batchNanos, long kernelNanos) {
    }

    public static void recordGpuKernelStages(long density, long second, long third, long fourth) {
    }
}
