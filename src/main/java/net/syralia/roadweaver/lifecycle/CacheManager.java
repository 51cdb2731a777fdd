/*
 * Clearing works at two scopes: onDimensionUnload drops one level's entries from the sampling,
 * path-debug, connection, world-root, OpenCL and road-notification caches, while clearAll empties
 * the global ones. When the server stops, the per-level pass runs for every level before the
 * global pass; when it starts, only the global pass runs.
 */
package net.syralia.roadweaver.lifecycle;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.map.atlas.SampleCatalog;
import net.syralia.roadweaver.persistence.ConnectionListUpdater;
import net.syralia.roadweaver.persistence.api.RoadChangeNotifier;
import net.syralia.roadweaver.planning.path.RawPathDebugService;
import net.syralia.roadweaver.terrain.opencl.OpenCLCoarseHeightBatchSampler;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;
import net.syralia.roadweaver.util.WorldRootPaths;

/** Drops the per-level caches when a level goes away, and all of them between servers. */
public final class CacheManager {
    private CacheManager() {
    }

    public static void onServerStarting() {
        clearAll();
    }

    public static void onServerStopping(Iterable<ServerLevel> levels) {
        // Each level's levelCleared notice goes out before the allCleared notice that clearAll
        // sends.
        levels.forEach(CacheManager::onDimensionUnload);
        clearAll();
    }

    public static void onDimensionUnload(ServerLevel level) {
        SampleCatalog.invalidated(level);
        SeedTerrainService.clear(level);
        RawPathDebugService.clear(level);
        ConnectionListUpdater.clear(level);
        WorldRootPaths.clear(level);
        // The OpenCL program cache is cleared by the level's generator random state, not by the
        // level itself.
        OpenCLCoarseHeightBatchSampler.clearProgramCache(level.getChunkSource().getGeneratorState().randomState());
        RoadChangeNotifier.levelCleared(level);
    }

    private static void clearAll() {
        SeedTerrainService.clearAll();
        RawPathDebugService.clearAll();
        WorldRootPaths.clearAll();
        OpenCLCoarseHeightBatchSampler.clearProgramCache();
        RoadChangeNotifier.allCleared();
    }
}
