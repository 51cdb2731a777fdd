/*
 * Strategy interface for computing a route between two block positions on a server level from a
 * step budget, a terrain sampling cache, a terrain field and cost settings; PathfinderFactory
 * returns implementations of it.
 */
package net.syralia.roadweaver.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

public interface Pathfinder {

    PathResult findPath(
            BlockPos start,
            BlockPos end,
            int pathWidth,
            ServerLevel level,
            int maxSteps,
            TerrainSamplingCache cache,
            PathTerrainField terrain,
            PathfindingCostConfig config
    );

    /**
     * A raw search is findPath with a path width of 1 unless an implementation overrides it.
     */
    default PathResult findRawPath(
            BlockPos start,
            BlockPos end,
            ServerLevel level,
            int maxSteps,
            TerrainSamplingCache cache,
            PathTerrainField terrain,
            PathfindingCostConfig config
    ) {
        return findPath(start, end, 1, level, maxSteps, cache, terrain, config);
    }
}
