/*
 * Keeps one terrain-prediction service per Overworld server level and routes callers to its
 * predictor and tile store. forLevel creates a service on first request. It builds the predictor
 * with an OpenCL toggle read live from config, a cache identity that picks persistent or session
 * storage and allows or forbids parallel work, and a PredictionStore with a chosen worker count.
 * Callers prepare block ranges asynchronously, then read columns, chunks or fields from the tiles.
 * The static maps are touched only inside class-synchronized methods, and clear and clearAll close
 * services and drop fingerprints so that the next request rebuilds them.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongConsumer;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.syralia.roadweaver.api.SeedTerrainExtensions;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.ModConfig;
import net.syralia.roadweaver.config.sub.ExperimentalRoadConfig;
import net.syralia.roadweaver.config.sub.PerformanceConfig;
import net.syralia.roadweaver.persistence.WorldgenFingerprint;
import net.syralia.roadweaver.terrain.opencl.OpenCLRuntime;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.LoggerFactory;

public final class SeedTerrainService {
    /**
     * Keyed by the level object's identity and guarded by the class lock.
     */
    private static final Map<ServerLevel, SeedTerrainService> LEVELS = new IdentityHashMap<>();
    private static final Map<ServerLevel, CacheIdentity> FINGERPRINTS = new IdentityHashMap<>();

    final SeedTerrainPredictor predictor;
    final PredictionStore store;
    private final WorldgenFingerprint fingerprint;

    private SeedTerrainService(ServerLevel level) {
        // forLevel raises this for any level that is not the Overworld.
        if (!supports(level)) throw new IllegalArgumentException("Seed prediction requires an Overworld");
        PerformanceConfig performance = ConfigService.get().performance();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        SeedTerrainExtensions.ColumnProvider provider = SeedTerrainExtensions.generator(level).orElse(null);
        // The toggle re-reads the config on every call, so a backend change applies without
        // rebuilding the service.
        predictor = new SeedTerrainPredictor(generator, level.getChunkSource().getGeneratorState().randomState(), level,
                () -> usesGpu(ConfigService.get()), provider);
        CacheIdentity identity = cacheIdentity(level);
        fingerprint = identity.fingerprint();
        // Persistent tiles sit under the world's seed_terrain folder in a subdirectory named by
        // the fingerprint namespace, so a different fingerprint gets a fresh directory.
        Path directory = identity.persistent()
                ? FileStoragePathResolver.categoryRoot(level, "seed_terrain").resolve(fingerprint.namespace())
                : PredictionStore.sessionDirectory();
        int processors = Runtime.getRuntime().availableProcessors();
        // For example, with 12 processors and no bounded sampling this gives clamp(6, 1, 8) = 6
        // workers; with 1 processor it gives 1.
        int workers = predictor.usesBoundedSampling()
                ? Math.min(performance.initialGenerationThreads(), processors)
                : Math.clamp(processors / 2, 1, 8);
        // Drops to one worker when the provider rejects parallel queries, when a plain non-noise
        // generator is used, or when the identity forbids parallel work.
        if ((provider != null && !provider.supportsParallelQueries())
                || (provider == null && !(generator instanceof NoiseBasedChunkGenerator)) || !identity.parallel()) {
            workers = 1;
        }
        // predict serves as the tile loader; the last argument is true when the identity is not
        // persistent.
        store = new PredictionStore(
                directory, fingerprint.namespace(), predictor.palette.size(), predictor::predict, workers, !identity.persistent());
    }

    public static void prewarmConfiguredGpu() {
        ModConfig config = ConfigService.get();
        // Warms OpenCL only when experimental features are on and the configured backend is
        // OPENCL.
        if (config.experimental().enabled() && usesGpu(config)) OpenCLRuntime.prewarmAccurateGpu();
    }

    private static boolean usesGpu(ModConfig config) {
        return config.experimental().seedSamplingBackend(config.performance())
                == ExperimentalRoadConfig.SeedSamplingBackend.OPENCL;
    }

    public static synchronized SeedTerrainService forLevel(ServerLevel level) {
        // Under the class lock each level gets one service; if the constructor throws, no entry is
        // recorded.
        return LEVELS.computeIfAbsent(level, SeedTerrainService::new);
    }

    public static boolean supports(ServerLevel level) {
        return Level.OVERWORLD.equals(level.dimension());
    }

    public static synchronized WorldgenFingerprint fingerprintFor(ServerLevel level) {
        return cacheIdentity(level).fingerprint();
    }

    public static synchronized boolean hasPersistentFingerprint(ServerLevel level) {
        return cacheIdentity(level).persistent();
    }

    private static CacheIdentity cacheIdentity(ServerLevel level) {
        // Computed once per level; on failure it logs a warning and caches a session-only
        // identity, which is not retried until clear.
        return FINGERPRINTS.computeIfAbsent(level, key -> {
            try {
                return PredictionFingerprint.identity(key);
            } catch (RuntimeException failure) {
                LoggerFactory.getLogger("roadweaver")
                        .warn("种子地形仅使用会话缓存 dimension={}", key.dimension().identifier(), failure);
                return PredictionFingerprint.sessionOnly(false);
            }
        });
    }

    record CacheIdentity(WorldgenFingerprint fingerprint, boolean persistent, boolean parallel) {}

    public static synchronized void clear(ServerLevel level) {
        SeedTerrainService service = LEVELS.remove(level);
        // Dropping the fingerprint too means the next forLevel recomputes the cache identity.
        if (service != null) service.close();
        FINGERPRINTS.remove(level);
    }

    public static synchronized void clearAll() {
        LEVELS.values().forEach(SeedTerrainService::close);
        LEVELS.clear();
        FINGERPRINTS.clear();
    }

    public WorldgenFingerprint fingerprint() { return fingerprint; }

    public String deviceName() { return predictor.deviceName(); }

    public boolean requestsOpenCl() { return usesGpu(ConfigService.get()); }

    public SamplingDiagnostics diagnostics() {
        return new SamplingDiagnostics(predictor.samplingPath(), predictor.deviceName(), predictor.skippedLayers());
    }

    private void close() { store.close(); predictor.close(); }

    public CompletableFuture<Void> prepare(int minX, int minZ, int maxX, int maxZ, LongConsumer completedColumns) {
        // Differs from prepareMissing only in this flag and the progress callback.
        return store.prepare(minX, minZ, maxX, maxZ, completedColumns, false, gpuBatch(minX, minZ, maxX, maxZ));
    }

    private SeedGpuWait.Batch gpuBatch(int minX, int minZ, int maxX, int maxZ) {
        // A batch is built only when OpenCL is requested and the range is non-empty, and only from
        // tiles not yet cached.
        return requestsOpenCl() && minX <= maxX && minZ <= maxZ
                ? SeedGpuWait.batch(store.uncachedTiles(minX, minZ, maxX, maxZ)) : null;
    }

    public PredictedTerrainField field(int minX, int minZ, int maxX, int maxZ) {
        return new PredictedTerrainField(this, minX, minZ, maxX, maxZ, false);
    }

    public PredictedTerrainField cachedField(int minX, int minZ, int maxX, int maxZ) {
        return new PredictedTerrainField(this, minX, minZ, maxX, maxZ, true);
    }

    public boolean hasCachedTerrain(int minX, int minZ, int maxX, int maxZ) {
        // Indexes the tiles already on disk first, so they count; >> 8 floors block coordinates to
        // tile indices, so -1 maps to -1, 255 to 0 and 256 to 1.
        store.indexExistingTiles();
        return store.hasAnyTile(minX >> 8, minZ >> 8, maxX >> 8, maxZ >> 8);
    }

    public long cachedRevision(int minTileX, int minTileZ, int maxTileX, int maxTileZ) {
        return store.cachedRevision(minTileX, minTileZ, maxTileX, maxTileZ);
    }

    public long coverageVersion() {
        store.indexExistingTiles();
        return store.coverageVersion();
    }

    public boolean hasMissingTerrain(int minX, int minZ, int maxX, int maxZ) {
        store.indexExistingTiles();
        return store.hasMissingTile(minX >> 8, minZ >> 8, maxX >> 8, maxZ >> 8);
    }

    public CompletableFuture<Void> prepareMissing(int minX, int minZ, int maxX, int maxZ) {
        store.indexExistingTiles();
        return store.prepare(minX, minZ, maxX, maxZ, ignored -> {}, true, gpuBatch(minX, minZ, maxX, maxZ));
    }

    public Column column(int x, int z) {
        PredictedTile tile = store.tile(x >> 8, z >> 8);
        return column(tile, x, z);
    }

    private Column column(PredictedTile tile, int x, int z) {
        int floor = tile.ground(x, z);
        // Compact tiles derive wetness and surface from sea level and the fluid flag.
        boolean wet = tile.wet(x, z, predictor.sea, predictor.hasFluid);
        return new Column(
                floor, tile.surface(x, z, predictor.sea, predictor.hasFluid), wet,
                predictor.palette.get(tile.biome(x, z)));
    }

    public List<Column> chunk(int chunkX, int chunkZ) {
        Column[] columns = new Column[256];
        int x = chunkX * 16;
        int z = chunkZ * 16;
        PredictedTile tile = store.tile(x >> 8, z >> 8);
        // A chunk origin is a multiple of 16 and a tile spans 256 blocks, so one tile lookup
        // covers all 256 columns; i runs along x within each z row.
        for (int i = 0; i < columns.length; i++) columns[i] = column(tile, x + i % 16, z + i / 16);
        return List.of(columns);
    }

    public record Column(int ground, int surface, boolean wet, Holder<Biome> biome) {}
    public record SamplingDiagnostics(String path, String device, long skippedLayers) {}
}
