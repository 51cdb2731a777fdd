/*
 * Builds the cache identity for seed-based terrain prediction. create hashes with SHA-256 a
 * version tag, the base fingerprint namespace, the encoded chunk generator, every density
 * function, noise and multi-noise parameter list registry entry in key order, and the sorted
 * possible biome keys. identity walks the noise generator's density graphs and collects extension
 * adapters. It falls back to a session-only identity with a random namespace when a node is
 * neither adapted nor native, the fluid picker is not vanilla, the generator is unsupported, or an
 * extension gives no configuration stamp. Otherwise it returns the plain fingerprint, or one
 * rehashed over the extensions. It also reports whether queries may run in parallel.
 */
package net.syralia.roadweaver.terrain.prediction;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.syralia.roadweaver.api.SeedTerrainExtensions;
import net.syralia.roadweaver.persistence.WorldgenFingerprint;
import net.syralia.roadweaver.persistence.WorldgenFingerprintService;

final class PredictionFingerprint {
    /**
     * VERSION is hashed into every fingerprint, so changing it invalidates all earlier ones.
     */
    static final int VERSION = 4;

    static WorldgenFingerprint create(ServerLevel level) {
        return create(
                WorldgenFingerprintService.forLevel(level),
                level.registryAccess(),
                level.getChunkSource().getGenerator(),
                VERSION);
    }

    static SeedTerrainService.CacheIdentity identity(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // A column provider, when present, skips the density walk entirely.
        SeedTerrainExtensions.ColumnProvider provider = SeedTerrainExtensions.generator(level).orElse(null);
        LinkedHashSet<SeedTerrainExtensions.DensityAdapter> adapters = new LinkedHashSet<>();
        boolean opaque = false;
        boolean vanillaPicker = true;

        // Only noise generators without a provider get the density walk and the fluid picker
        // checks.
        if (generator instanceof NoiseBasedChunkGenerator noise && provider == null) {
            Aquifer.FluidPicker picker = SeedTerrainPredictor.fluidPicker(noise);
            vanillaPicker = SeedTerrainPredictor.isVanillaPicker(noise, picker);
            if (!vanillaPicker && SeedTerrainPredictor.lavaLevel(noise, picker).isEmpty()) {
                return sessionOnly(false);
            }
            // Uses the rewrite mechanism as a visitor that returns each node unchanged; the
            // identity map makes every distinct node instance, including shared subgraphs, get
            // checked and descended into once.
            class VisitDensity implements DfRewriteRule {
                private final IdentityHashMap<DensityFunction, Boolean> seen = new IdentityHashMap<>();
                private boolean opaque;

                @Override
                public DensityFunction rewrite(DensityFunction node) {
                    if (seen.put(node, Boolean.TRUE) == null) {
                        Optional<SeedTerrainExtensions.DensityAdapter> adapter =
                                SeedTerrainExtensions.density(node);
                        // The linked set keeps discovery order, which fixes the order adapters are
                        // hashed below, and stores an equal adapter once.
                        adapter.ifPresent(adapters::add);
                        // Once set, opaque stays true for the rest of the walk.
                        opaque |= adapter.isEmpty() && !SeedDensitySupport.isNative(node);
                        node.rewriteChildren(this);
                    }
                    return node;
                }
            }

            VisitDensity visitor = new VisitDensity();
            NoiseGeneratorSettings settings = noise.generatorSettings().value();
            visitor.rewrite(settings.noiseRouter().finalDensity());
            settings.aquifers().ifPresent(aquifer -> {
                visitor.rewrite(aquifer.surfaceLevel());
                visitor.rewrite(aquifer.barrierNoise());
                visitor.rewrite(aquifer.exclusion());
                visitor.rewrite(aquifer.fluidLevelFloodednessNoise());
                visitor.rewrite(aquifer.fluidLevelSpreadNoise());
                visitor.rewrite(aquifer.lavaNoise());
            });
            opaque = visitor.opaque;
        } else if (provider == null && generator.getClass() != FlatLevelSource.class) {
            return sessionOnly(false);
        }

        // Parallel requires the provider, if any, and every adapter to allow it; with no adapters,
        // allMatch is true.
        boolean parallel = (provider == null || provider.supportsParallelQueries())
                && adapters.stream().allMatch(SeedTerrainExtensions.DensityAdapter::supportsParallelQueries);
        if (opaque || !vanillaPicker) {
            return sessionOnly(parallel);
        }

        WorldgenFingerprint fingerprint = create(level);
        if (provider == null && adapters.isEmpty()) {
            return new SeedTerrainService.CacheIdentity(fingerprint, true, true);
        }

        // Rehashes the base namespace plus, for each extension, its class name, version and stamp;
        // a missing stamp anywhere makes the whole identity session-only.
        Hasher hash = Hashing.sha256().newHasher();
        put(hash, fingerprint.namespace());
        if (provider != null) {
            put(hash, provider.getClass().getName());
            put(hash, provider.version());
            Optional<String> stamp = provider.configurationFingerprint(level);
            if (stamp.isEmpty()) {
                return sessionOnly(parallel);
            }
            put(hash, stamp.get());
        }
        for (SeedTerrainExtensions.DensityAdapter adapter : adapters) {
            put(hash, adapter.getClass().getName());
            put(hash, adapter.version());
            Optional<String> stamp = adapter.configurationFingerprint(level);
            if (stamp.isEmpty()) {
                return sessionOnly(parallel);
            }
            put(hash, stamp.get());
        }
        // Replaces only the namespace, labels it with VERSION and keeps the base data version.
        WorldgenFingerprint extended = new WorldgenFingerprint(
                hash.hash().toString(), VERSION, fingerprint.dataVersion());
        return new SeedTerrainService.CacheIdentity(extended, true, parallel);
    }

    static SeedTerrainService.CacheIdentity sessionOnly(boolean parallel) {
        // Each call gets a fresh random namespace and data version 0, so its fingerprint does not
        // match those of other calls.
        return new SeedTerrainService.CacheIdentity(new WorldgenFingerprint(
                UUID.randomUUID().toString(), VERSION, 0), false, parallel);
    }

    static WorldgenFingerprint create(WorldgenFingerprint base, HolderLookup.Provider access,
            ChunkGenerator generator, int version) {
        Hasher hash = Hashing.sha256().newHasher();
        put(hash, "roadweaver:seed_prediction:" + version);
        if (version >= 3) {
            put(hash, "dhturbo:fa3d3c74:surface_grid");
        }
        put(hash, base.namespace());

        RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        // getOrThrow makes an encoding failure throw instead of hashing a partial result.
        put(hash, ChunkGenerator.CODEC.encodeStart(ops, generator).getOrThrow().toString());
        registry(hash, access.lookupOrThrow(Registries.DENSITY_FUNCTION), DensityFunction.CODEC, ops);
        registry(hash, access.lookupOrThrow(Registries.NOISE), NormalNoise.DIRECT_CODEC, ops);
        registry(hash, access.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST),
                MultiNoiseBiomeSourceParameterList.DIRECT_CODEC, ops);
        // orElseThrow fails on a biome without a key; sorting keeps the hash independent of set
        // iteration order.
        generator.getBiomeSource().possibleBiomes().stream()
                .map(holder -> holder.unwrapKey().orElseThrow().identifier().toString())
                .sorted()
                .forEach(key -> put(hash, key));
        return new WorldgenFingerprint(hash.hash().toString(), version, base.dataVersion());
    }

    private static <T> void registry(Hasher hash,
            HolderLookup.RegistryLookup<T> registry, Codec<T> codec, DynamicOps<JsonElement> ops) {
        // Sorting by key keeps the hash independent of the order in which the registry lists its
        // entries.
        registry.listElements().sorted(Comparator.comparing(holder -> holder.key().identifier()))
                .forEach(holder -> {
                    put(hash, holder.key().identifier().toString());
                    put(hash, codec.encodeStart(ops, holder.value()).getOrThrow().toString());
                });
    }

    private static void put(Hasher hash, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length prefix keeps the fields separate, so "ab" then "c" hashes differently from
        // "a" then "bc".
        hash.putInt(bytes.length).putBytes(bytes);
    }

    private PredictionFingerprint() {
    }
}
