package net.syralia.roadweaver.progress;

import net.syralia.roadweaver.core.metrics.AccurateSamplingStats;
import net.syralia.roadweaver.core.metrics.TerrainSamplingStats;

/** Collects the progress of the first road network's generation; {@link #snapshot()} reads it. */
public final class InitialGenerationProgressTracker {
    private static boolean active;
    private static InitialGenerationStage stage = InitialGenerationStage.FINISHED;
    private static long startedAtMillis;
    private static String operation = "";
    private static long samplesTotal;
    private static long samplesDone;
    private static int exactPathsTotal;
    private static int exactPathsDone;
    private static long samplingMillis;
    private static int lastBatchSamples;
    private static long lastBatchMillis;
    private static String backend = "-";
    private static String deviceName = "-";
    private static String fallbackReason = "";

    private InitialGenerationProgressTracker() {
    }

    public static synchronized void enterStage(InitialGenerationStage next, String currentOperation) {
        if (!active) {
            active = true;
            startedAtMillis = System.currentTimeMillis();
        }
        stage = next;
        operation = currentOperation;
        active = next != InitialGenerationStage.FINISHED;
    }

    public static synchronized void setExactSamplingPlan(long columns, String currentOperation) {
        samplesTotal = columns;
        samplesDone = 0L;
        samplingMillis = 0L;
        operation = currentOperation;
    }

    public static synchronized void setBackend(String name, String device, String reason) {
        backend = name;
        deviceName = device;
        fallbackReason = reason == null ? "" : reason;
    }

    public static synchronized void recordExactSampleBatch(int samples, long millis, String name, String device) {
        recordSampleBatch(name, samples, millis, device, null);
    }

    /** A null reason keeps the fallback reason already set. */
    public static synchronized void recordSampleBatch(String name, int samples, long millis, String device, String reason) {
        samplesDone += samples;
        samplingMillis += millis;
        lastBatchSamples = samples;
        lastBatchMillis = millis;
        backend = name;
        deviceName = device;
        if (reason != null) fallbackReason = reason;
    }

    public static synchronized void setExactPathPlan(int paths, String currentOperation) {
        exactPathsTotal = paths;
        exactPathsDone = 0;
        operation = currentOperation;
    }

    public static synchronized void recordExactPathDone() {
        exactPathsDone++;
    }

    public static synchronized InitialGenerationProgressSnapshot snapshot() {
        if (!active) return InitialGenerationProgressSnapshot.inactive();
        long elapsed = System.currentTimeMillis() - startedAtMillis;
        int samplingPercent = percent(samplesDone, samplesTotal);
        int pathPercent = percent(exactPathsDone, exactPathsTotal);
        boolean sampling = stage == InitialGenerationStage.SEED_SAMPLING;
        return new InitialGenerationProgressSnapshot(true, stage, stage.labelKey(), startedAtMillis, elapsed,
                sampling ? samplingPercent / 2 : 50 + pathPercent / 2, sampling ? samplingPercent : pathPercent,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                samplesTotal, samplesDone, exactPathsTotal, exactPathsDone,
                samplingMillis == 0 ? 0.0D : samplesDone * 1000.0D / samplingMillis,
                lastBatchSamples, lastBatchMillis, backend, deviceName, "-", fallbackReason, 0, 0, operation,
                TerrainSamplingStats.cacheHitPercent(), 0L, 0.0D,
                0, AccurateSamplingStats.gpuColumns(), AccurateSamplingStats.gpuColumnsPerSecond());
    }

    private static int percent(long done, long total) {
        return total <= 0 ? 0 : (int) Math.min(100L, done * 100L / total);
    }
}
