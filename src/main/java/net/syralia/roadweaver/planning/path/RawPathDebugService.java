/*
 * Records raw and refined road search paths for debugging when the planning config enables it, and
 * answers queries for paths near a point. Each ServerLevel gets its own DebugRawPathStore, created
 * lazily under a per-level file category and cached until clear or clearAll drops it. Capture and
 * query methods catch IOException and log a warning, so a storage I/O failure does not reach the
 * caller.
 */
package net.syralia.roadweaver.planning.path;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.PlannedPathKey;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RawPathDebugService {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    public static final int VIEW_RADIUS = 128;
    public static final int MAX_RESPONSE_POINTS = 1_800;
    /**
     * Keyed by level identity, not equals; store() holds the map's lock around computeIfAbsent so
     * each level gets one store.
     */
    private static final Map<ServerLevel, DebugRawPathStore> STORES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private RawPathDebugService() {
    }

    public static boolean enabled() {
        return ConfigService.get().planning().debugRawPaths();
    }

    public static void captureSearch(ServerLevel level,
                                     StructureConnection connection,
                                     TerrainSamplingMode samplingMode,
                                     List<BlockPos> rawPath) {
        // Legacy direct sampling is skipped, as are null paths and paths of fewer than two points.
        if (enabled() && samplingMode != TerrainSamplingMode.LEGACY_DIRECT && rawPath != null && rawPath.size() >= 2) {
            try {
                store(level).recordSearch(PlannedPathKey.of(connection), samplingMode, rawPath);
            } catch (IOException error) {
                LOGGER.warn("Could not save raw search path", error);
            }
        }
    }

    public static void captureResolved(ServerLevel level,
                                       StructureConnection connection,
                                       TerrainSamplingMode samplingMode,
                                       List<BlockPos> rawPath,
                                       List<BlockPos> resolvedNodes) {
        // Unlike captureSearch, this checks the connection for null but passes rawPath and
        // resolvedNodes on unchecked.
        if (!enabled() || samplingMode == TerrainSamplingMode.LEGACY_DIRECT || connection == null) {
            return;
        }
        try {
            store(level).recordResolved(PlannedPathKey.of(connection), samplingMode, rawPath, resolvedNodes);
        } catch (IOException error) {
            LOGGER.warn("Could not save refined path nodes", error);
        }
    }

    public static List<DebugRawPath> nearby(ServerLevel level, int centerX, int centerZ) {
        try {
            // The query box is 256 blocks square around the centre: for centre (100, -50) it spans
            // x -28..228 and z -178..78, with MAX_RESPONSE_POINTS as the point limit.
            return store(level).query(
                    centerX - VIEW_RADIUS,
                    centerZ - VIEW_RADIUS,
                    centerX + VIEW_RADIUS,
                    centerZ + VIEW_RADIUS,
                    MAX_RESPONSE_POINTS
            );
        } catch (IOException error) {
            LOGGER.warn("Could not query nearby raw paths", error);
            return List.of();
        }
    }

    public static void clear(ServerLevel level) {
        // The next call for this level builds a fresh store from its file location.
        STORES.remove(level);
    }

    public static void clearAll() {
        STORES.clear();
    }

    private static DebugRawPathStore store(ServerLevel level) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(level, key -> new DebugRawPathStore(
                    FileStoragePathResolver.categoryRoot(key, "raw_path_debug")
            ));
        }
    }
}
