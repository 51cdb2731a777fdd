/*
 * Holds one accurate height sampler and one biome lookup per level object. Each is created on
 * first request and kept until clear. Both maps are keyed by identity, so two distinct level
 * objects never share an entry. Samplers own backends that must be closed, which clear does before
 * dropping them.
 */
package net.syralia.roadweaver.terrain;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Per-level accurate samplers and biome lookups for one planning run; {@link #clear()} releases them. */
public final class TerrainSamplingCache {
    private static final int BIOME_CAPACITY = 16_384;

    private final Map<ServerLevel, AccurateHeightSampler> accurate = new IdentityHashMap<>();
    private final Map<ServerLevel, LevelBiomes> biomes = new IdentityHashMap<>();

    public synchronized AccurateHeightSampler getAccurateSampler(ServerLevel level) {
        // Runs under the cache lock, so callers asking for the same level get one shared sampler
        // and only one is built.
        return accurate.computeIfAbsent(level, AccurateHeightSampler::new);
    }

    /** The biome at sea level of the column's quart. */
    public Holder<Biome> getBiome(ServerLevel level, int x, int z) {
        LevelBiomes lookup;
        // Only the map access holds the lock. The biome query below runs outside it, so lookups do
        // not serialise on this cache.
        synchronized (this) {
            lookup = biomes.computeIfAbsent(level, LevelBiomes::new);
        }
        return lookup.get(x, z);
    }

    public synchronized void clear() {
        // Samplers are closed before the map is emptied, so none is dropped while its backend is
        // still open.
        accurate.values().forEach(AccurateHeightSampler::close);
        accurate.clear();
        biomes.clear();
    }

    private static final class LevelBiomes extends BiomeLookupCache<Holder<Biome>> {
        private final BiomeResolver resolver;
        private final int quartY;

        LevelBiomes(ServerLevel level) {
            super(BIOME_CAPACITY);
            var chunks = level.getChunkSource();
            this.resolver = chunks.getGenerator().getBiomeSource().createResolver(
                    chunks.getGeneratorState().randomState().createClimateSampler(SamplerContext.builder().build()));
            // The sea-level block Y converted to a quart, e.g. sea level 63 gives quart Y 15.
            this.quartY = QuartPos.fromBlock(level.getSeaLevel());
        }

        @Override
        protected Holder<Biome> sample(int quartX, int quartZ) {
            // Every column is resolved at that single quart Y, whatever its real surface height.
            return resolver.getNoiseBiome(quartX, quartY, quartZ);
        }
    }
}
