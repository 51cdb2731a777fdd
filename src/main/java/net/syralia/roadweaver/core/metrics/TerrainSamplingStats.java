package net.syralia.roadweaver.core.metrics;

/** Told the hits and misses of the terrain lookup caches; nothing here reads them. */
public final class TerrainSamplingStats {
    private TerrainSamplingStats() {
    }

    public static void recordCacheHit() {
    }

    public static void recordCacheMiss() {
    }
}
