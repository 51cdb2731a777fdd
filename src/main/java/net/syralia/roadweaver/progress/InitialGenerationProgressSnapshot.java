/*
 * Immutable snapshot of initial generation progress, holding the stage and its percentages, counts
 * for connections, tiles, samples and exact paths, sampling throughput, backend and device
 * details, worker counts, and terrain and accurate-height cache statistics; inactive supplies the
 * idle value.
 */
package net.syralia.roadweaver.progress;

/**
 * 初始生成进度的不可变快照。
 */
public record InitialGenerationProgressSnapshot(
        boolean active,
        InitialGenerationStage stage,
        String stageLabel,
        long startedAtMillis,
        long elapsedMillis,
        int overallPercent,
        int stagePercent,
        int connectionsTotal,
        int connectionsGenerating,
        int connectionsDone,
        int connectionsFailed,
        int tilesTotal,
        int tilesLoaded,
        int tilesSampled,
        int tilesFromMemory,
        int tilesFromDisk,
        long samplesTotal,
        long samplesDone,
        int exactPathsTotal,
        int exactPathsDone,
        double samplesPerSecond,
        int lastBatchSamples,
        long lastBatchMillis,
        String backend,
        String deviceName,
        String devicePreference,
        String fallbackReason,
        int initialThreads,
        int activeWorkers,
        String currentOperation,
        int terrainCacheHitPercent,
        long terrainNoiseSamplesTotal,
        double terrainNoiseSamplesPerSec,
        int accurateCacheHitPercent,
        long accurateBaseHeightTotal,
        double accurateBaseHeightPerSec
) {
    /**
     * The idle value reports the FINISHED stage at 100 percent with active false and zero
     * counters, using "-" for backend, device and preference and empty strings for fallback reason
     * and current operation, so display code needs no null checks.
     */
    public static InitialGenerationProgressSnapshot inactive() {
        return new InitialGenerationProgressSnapshot(
                false, InitialGenerationStage.FINISHED,
                InitialGenerationStage.FINISHED.labelKey(),
                0L, 0L,
                100, 100,
                0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0L, 0L, 0, 0, 0.0D,
                0, 0L, "-", "-", "-", "", 0, 0, "",
                0, 0L, 0.0D,
                0, 0L, 0.0D);
    }
}
