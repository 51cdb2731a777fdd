package net.syralia.roadweaver.core.metrics;

import java.util.concurrent.atomic.LongAdder;

/** Counts hits and misses of the terrain lookup caches. */
public final class TerrainSamplingStats {
    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();

    private TerrainSamplingStats() {
    }

    public static void recordCacheHit() {
        HITS.increment();
    }

    public static void recordCacheMiss() {
        MISSES.increment();
    }

    /** Share of lookups served from a cache, 0 to 100. */
    public static int cacheHitPercent() {
        long hits = HITS.sum(), total = hits + MISSES.sum();
        return total == 0 ? 0 : (int) (hits * 100 / total);
    }
}
