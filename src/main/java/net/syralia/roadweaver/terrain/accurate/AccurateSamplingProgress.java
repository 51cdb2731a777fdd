package net.syralia.roadweaver.terrain.accurate;

/** Told after each sampled batch of columns. */
@FunctionalInterface
public interface AccurateSamplingProgress {
    /**
     * Used when a caller wants no reports.
     */
    AccurateSamplingProgress NONE = batch -> {
    };

    void onBatch(Batch batch);

    record Batch(int completedColumns, int totalColumns, int batchColumns, long elapsedNanos, long batchNanos,
                 long kernelNanos) {
    }
}
