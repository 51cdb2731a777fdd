package net.syralia.roadweaver.terrain.api;

/** Estimates surface heights for a grid of columns. */
public interface CoarseHeightBatchSampler extends AutoCloseable {
    /** Row-major heights, or null when they cannot be had. */
    int[] sampleHeights(CoarseHeightBatchRequest request);

    @Override
    void close();
}
