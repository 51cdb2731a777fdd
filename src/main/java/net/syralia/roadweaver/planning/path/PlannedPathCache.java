/*
 * Saves and looks up raw planned paths per level, creating one file-backed store per level on
 * first use under its planned_paths directory. Each path is tagged with a fingerprint of the
 * level's seed-terrain namespace, the sampling mode and the cost settings; find rebuilds that
 * fingerprint from its own arguments and gets a path back only when they match what register used.
 * I/O failures are logged and read as no path, so neither method throws IOException to its caller.
 */
package net.syralia.roadweaver.planning.path;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import com.google.gson.Gson;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.PlannedPathKey;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The raw paths found for planned connections, kept per level and saved through a
 * {@link PlannedPathStore}. A path is valid only under the terrain, sampling mode and costs it was
 * searched with.
 */
public final class PlannedPathCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /**
     * Weak keys drop a level's store once the level is no longer referenced.
     */
    private static final Map<ServerLevel, PlannedPathStore> STORES = Collections.synchronizedMap(new WeakHashMap<>());

    private PlannedPathCache() {
    }

    private static PlannedPathStore store(ServerLevel level) {
        // The synchronized map runs computeIfAbsent under its lock, so concurrent first calls
        // still get one store per level.
        return STORES.computeIfAbsent(level, key -> new FilePlannedPathStore(
                FileStoragePathResolver.categoryRoot(key, "planned_paths")));
    }

    private static String fingerprint(ServerLevel level, TerrainSamplingMode mode, PathfindingCostConfig costs) {
        // Costs are compared as JSON, so any change to a serialized cost field changes the
        // fingerprint and orphans earlier paths; the result looks like
        // "<namespace>|SEED_PREDICTION|{…}".
        return SeedTerrainService.fingerprintFor(level).namespace() + "|" + mode.name() + "|" + new Gson().toJson(costs);
    }

    public static void register(ServerLevel level, TerrainSamplingMode mode, PathfindingCostConfig costs,
                                Map<StructureConnection, List<BlockPos>> paths) {
        // Computed once and shared by every path in the batch.
        String fingerprint = fingerprint(level, mode, costs);
        paths.forEach((connection, path) -> {
            try {
                // Each path is saved on its own; a failure is logged and the remaining paths are
                // still saved.
                store(level).save(PlannedPathKey.of(connection), fingerprint, path);
            } catch (IOException failure) {
                LOGGER.warn("规划路径保存失败 {} → {}", connection.from(), connection.to(), failure);
            }
        });
    }

    /** The path saved for the connection under the same terrain, mode and costs, if any. */
    public static Optional<List<BlockPos>> find(ServerLevel level, TerrainSamplingMode mode, PathfindingCostConfig costs,
                                                StructureConnection connection) {
        try {
            return store(level).load(PlannedPathKey.of(connection), fingerprint(level, mode, costs));
        } catch (IOException failure) {
            // A read failure looks the same as no cached path; resumePending, for one, then counts
            // the connection as pending and searches it again.
            LOGGER.warn("规划路径读取失败 {} → {}", connection.from(), connection.to(), failure);
            return Optional.empty();
        }
    }
}
