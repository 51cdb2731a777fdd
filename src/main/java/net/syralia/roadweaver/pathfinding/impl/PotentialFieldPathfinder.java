package net.syralia.roadweaver.pathfinding.impl;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.pathfinding.PathResult;
import net.syralia.roadweaver.pathfinding.Pathfinder;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

/**
 * Follows a potential field: the goal attracts by distance, and water, shores and unstable ground
 * repel. It moves to the lowest neighbour and gives up in a basin it cannot leave.
 */
public final class PotentialFieldPathfinder implements Pathfinder {
    /** Moves in a row that may fail to lower the potential before the search counts as trapped. */
    private static final int ESCAPE_MOVES = 64;

    @Override
    public PathResult findPath(BlockPos start, BlockPos end, int pathWidth, ServerLevel level, int maxSteps,
                               TerrainSamplingCache cache, PathTerrainField terrain, PathfindingCostConfig costs) {
        return GradientDescentPathfinder.descend(start, end, maxSteps, terrain, costs, (fromX, fromZ, fromHeight, x, z, diagonal, stride) ->
                PathfindingHelper.heuristic(x, z, end, costs) + PathfindingHelper.penalty(terrain, costs, x, z, stride),
                ESCAPE_MOVES);
    }
}
