/*
 * Puts PredictedAStarPathfinder behind the Pathfinder interface: it hands the search the start,
 * end, terrain field and cost config, then turns the returned route into a PathResult.
 */
package net.syralia.roadweaver.pathfinding.impl;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.pathfinding.PathResult;
import net.syralia.roadweaver.pathfinding.Pathfinder;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

/** A* over the field's grid, run by {@link PredictedAStarPathfinder} at the configured duty cycle. */
public final class BasicAStarPathfinder implements Pathfinder {
    @Override
    public PathResult findPath(BlockPos start, BlockPos end, int pathWidth, ServerLevel level, int maxSteps,
                               TerrainSamplingCache cache, PathTerrainField terrain, PathfindingCostConfig config) {
        // The duty cycle is read from the current config on every call, so a changed setting
        // applies from the next search.
        PredictedAStarPathfinder.Result result = PredictedAStarPathfinder.find(start, end, terrain, config,
                ConfigService.get().performance().threadDutyCycle());
        // An empty route counts as failure; found stores an immutable copy of the route.
        return result.path().isEmpty() ? PathResult.failed() : PathResult.found(result.path());
    }
}
