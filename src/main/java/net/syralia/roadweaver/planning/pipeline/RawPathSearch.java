/*
 * Runs one raw A* search between the two ends of a structure connection over a prepared terrain
 * field and returns the block path, or null when none is found. Both ends are snapped to the
 * configured A* grid, and the search stops early if either end lies outside the field. Ends that
 * pass are lifted to the field's surface height. When prediction logging is on and the basic A*
 * algorithm is configured, the predicted pathfinder runs directly over the field. Any other case
 * goes through the strategy built by the factory. Prediction-logged searches write one timing line
 * with the expansion count and the outcome.
 */
package net.syralia.roadweaver.planning.pipeline;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.pathfinding.PathResult;
import net.syralia.roadweaver.pathfinding.Pathfinder;
import net.syralia.roadweaver.pathfinding.impl.PathfinderFactory;
import net.syralia.roadweaver.pathfinding.impl.PathfindingHelper;
import net.syralia.roadweaver.pathfinding.impl.PredictedAStarPathfinder;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Selects the concrete A* execution strategy for one seed connection. */
final class RawPathSearch {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("roadweaver");

    private RawPathSearch() {}

    static List<BlockPos> find(ServerLevel level,
                               StructureConnection connection,
                               PathfindingCostConfig costs,
                               TerrainSamplingCache terrainCache,
                               PathTerrainField terrain) {
        // Plain searches never log and never use the predicted pathfinder.
        return find(level, connection, costs, terrainCache, terrain, false, false);
    }

    static List<BlockPos> findPredicted(ServerLevel level,
                                        StructureConnection connection,
                                        PathfindingCostConfig costs,
                                        TerrainSamplingCache terrainCache,
                                        PathTerrainField terrain,
                                        boolean quietWait) {
        // Always turns on prediction logging, which also selects the predicted pathfinder when the
        // basic A* algorithm is configured.
        return find(level, connection, costs, terrainCache, terrain, true, quietWait);
    }

    private static List<BlockPos> find(ServerLevel level,
                                       StructureConnection connection,
                                       PathfindingCostConfig costs,
                                       TerrainSamplingCache terrainCache,
                                       PathTerrainField terrain,
                                       boolean predictionLog,
                                       boolean quietWait) {
        int step = costs.effectiveAStarStep();
        int sx = PathfindingHelper.snapToGrid(connection.from().getX(), step);
        int sz = PathfindingHelper.snapToGrid(connection.from().getZ(), step);
        int ex = PathfindingHelper.snapToGrid(connection.to().getX(), step);
        int ez = PathfindingHelper.snapToGrid(connection.to().getZ(), step);
        long started = System.nanoTime();
        // The ends are checked against the field before their heights are read, because height
        // returns sea level for unsampled columns.
        if (!terrain.contains(sx, sz) || !terrain.contains(ex, ez)) {
            if (predictionLog) logPrediction(connection, costs, started, 0, "outside_bounds");
            return null;
        }
        BlockPos start = new BlockPos(sx, terrain.height(sx, sz), sz);
        BlockPos end = new BlockPos(ex, terrain.height(ex, ez), ez);
        if (predictionLog && costs.pathfindingAlgorithm()
                == PathfindingCostConfig.PathfindingAlgorithm.ASTAR_BASIC) {
            // A quiet wait runs at a full 100 percent duty cycle; otherwise the configured thread
            // duty cycle throttles the search.
            int dutyPercent = quietWait
                    ? 100 : ConfigService.get().performance().threadDutyCycle();
            PredictedAStarPathfinder.Result result = PredictedAStarPathfinder
                    .find(start, end, terrain, costs, dutyPercent);
            logPrediction(
                    connection, costs, started, result.expanded(), result.outcome());
            return result.path();
        }
        Pathfinder strategy = PathfinderFactory.create(costs.pathfindingAlgorithm());
        // The configured maximum step count is passed to the strategy as its search budget.
        PathResult result = strategy.findRawPath(
                start, end, level, costs.aStarMaxSteps(), terrainCache, terrain, costs);
        // A search counts as found only when it both succeeds and carries a raw path, so a
        // successful result with no path still returns null.
        boolean valid = result.success() && result.hasRawPath();
        if (predictionLog) {
            logPrediction(
                    connection,
                    costs,
                    started,
                    "untracked",
                    valid ? "found" : "not_found");
        }
        return valid ? result.rawPath() : null;
    }

    /**
     * The expanded value is an Object so it can take either a node count or a text marker. The
     * elapsed time is measured from the timestamp taken before the bounds check.
     */
    private static void logPrediction(
            StructureConnection connection,
            PathfindingCostConfig costs,
            long started,
            Object expanded,
            String outcome) {
        LOGGER.info("种子地形寻路 {} → {} algorithm={} step={} budget={} expanded={} timeMs={} outcome={}",
                connection.from(), connection.to(), costs.pathfindingAlgorithm(),
                costs.effectiveAStarStep(), costs.aStarMaxSteps(), expanded,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started), outcome);
    }
}
