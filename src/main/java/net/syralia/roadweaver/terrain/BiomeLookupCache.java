/*
 * Caches one value per 4x4-block quart cell, computed by the subclass's sample method, across 64
 * shards that each lock separately. Each shard is an access-ordered LinkedHashMap that drops its
 * least recently used entry once it goes over capacity, and every lookup records a hit or a miss
 * in TerrainSamplingStats.
 */
package net.syralia.roadweaver.terrain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.syralia.roadweaver.core.metrics.TerrainSamplingStats;

/**
 * Sharded, LRU-bounded cache of biome-local values keyed by quart coordinates.
 */
abstract class BiomeLookupCache<T> {
    private static final int SHARD_COUNT = 64;

    private final Shard<T>[] shards;

    @SuppressWarnings("unchecked")
    BiomeLookupCache(int capacity) {
        // Each shard gets capacity / 64 rounded down, so a smaller capacity would give shards of
        // size zero; e.g. 1000 gives 15 per shard, 960 in total.
        if (capacity < SHARD_COUNT) {
            throw new IllegalArgumentException("capacity must be at least " + SHARD_COUNT);
        }
        shards = new Shard[SHARD_COUNT];
        int shardCapacity = capacity / SHARD_COUNT;
        for (int index = 0; index < shards.length; index++) {
            shards[index] = new Shard<>(shardCapacity);
        }
    }

    T get(int x, int z) {
        // Arithmetic shifts floor toward negative infinity, so x=0..3 maps to quart 0 and x=-1 to
        // quart -1.
        int quartX = x >> 2;
        int quartZ = z >> 2;
        // Packs both quart coordinates into one long; masking z stops sign extension from
        // overwriting the x half.
        long key = (long) quartX << 32 | quartZ & 0xFFFF_FFFFL;
        int hash = 31 * quartX + quartZ;
        hash ^= hash >>> 16;
        // Clearing the sign bit keeps the modulo result non-negative for negative hashes.
        int shardIndex = (hash & Integer.MAX_VALUE) % shards.length;
        return shards[shardIndex].get(key, quartX, quartZ, this);
    }

    /** Called with the shard monitor held. */
    protected abstract T sample(int quartX, int quartZ);

    private static final class Shard<T> {
        private final int capacity;
        private final Map<Long, T> entries;

        Shard(int capacity) {
            this.capacity = capacity;
            // Access order makes each get move its entry to the end, so the iterator's first key
            // is the least recently used.
            this.entries = new LinkedHashMap<>(256, 0.75F, true);
        }

        synchronized T get(long key, int quartX, int quartZ, BiomeLookupCache<T> owner) {
            T cached = entries.get(key);
            if (cached != null) {
                TerrainSamplingStats.recordCacheHit();
                return cached;
            }
            TerrainSamplingStats.recordCacheMiss();
            // Sampling runs under the shard lock, so one shard's misses are computed one at a
            // time; null is rejected because a null from the map marks a miss.
            T value = Objects.requireNonNull(owner.sample(quartX, quartZ), "biome lookup returned null");
            entries.put(key, value);
            // One eviction per insert is enough, since each miss adds exactly one entry.
            if (entries.size() > capacity) {
                entries.remove(entries.keySet().iterator().next());
            }
            return value;
        }
    }
}
