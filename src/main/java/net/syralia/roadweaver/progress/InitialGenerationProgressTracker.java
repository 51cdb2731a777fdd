package net.syralia.roadweaver.progress;

/**
 * Told the progress of the first road network's generation: its stages, the seed columns sampled and the paths
 * searched. Nothing in this program shows that progress, so nothing is kept.
 */
public final class InitialGenerationProgressTracker {
    private InitialGenerationProgressTracker() {
    }

    public static void enterStage(InitialGenerationStage next, String currentOperation) {
    }

    public static void setExactSamplingPlan(long columns, String currentOperation) {
    }

    public static void setBackend(String name, String device, String reason) {
    }

    public static void recordExactSampleBatch(int samples, long millis, String name, String device) {
    }

    public static void recordSampleBatch(String name, int samples, long millis, String device, String reason) {
    }

    public static void setExactPathPlan(int paths, String currentOperation) {
    }

    public static void recordExactPathDone() {
    }
}
