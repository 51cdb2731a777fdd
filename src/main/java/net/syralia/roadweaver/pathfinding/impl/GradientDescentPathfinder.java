package net.syralia.roadweaver.pathfinding.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.pathfinding.PathResult;
import net.syralia.roadweaver.pathfinding.Pathfinder;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

/**
 * Descends the distance to the goal: of the neighbours nearer the goal it takes the cheapest move.
 * Fast, with no backtracking: it fails where no neighbour on the terrain is nearer.
 */
public final class GradientDescentPathfinder implements Pathfinder {
    @Override
    public PathResult findPath(BlockPos start, BlockPos end, int pathWidth, ServerLevel level, int maxSteps,
                               TerrainSamplingCache cache, PathTerrainField terrain, PathfindingCostConfig costs) {
        return descend(start, end, maxSteps, terrain, costs, (fromX, fromZ, fromHeight, x, z, diagonal, stride) ->
                distanceSquared(x, z, end) < distanceSquared(fromX, fromZ, end)
                        ? PathfindingHelper.moveCost(terrain, costs, fromHeight, x, z, diagonal, stride)
                        : Double.POSITIVE_INFINITY, Integer.MAX_VALUE);
    }

    private static long distanceSquared(int x, int z, BlockPos end) {
        long dx = x - end.getX(), dz = z - end.getZ();
        return dx * dx + dz * dz;
    }

    interface Score {
        double of(int fromX, int fromZ, int fromHeight, int x, int z, boolean diagonal, int stride);
    }

    /**
     * Walks to the best-scored unvisited neighbour until the goal is within two grid steps. Fails
     * when no neighbour has a finite score, after maxSteps moves, or after more than patience moves
     * in a row that did not beat the best score so far.
     */
    static PathResult descend(BlockPos start, BlockPos end, int maxSteps, PathTerrainField terrain,
                              PathfindingCostConfig costs, Score score, int patience) {
        int stride = costs.effectiveAStarStep();
        int x = start.getX(), z = start.getZ();
        Set<Long> visited = new HashSet<>();
        List<BlockPos> path = new ArrayList<>();
        double record = Double.POSITIVE_INFINITY;
        int stalled = 0;
        for (int steps = 0; steps <= Math.max(1, maxSteps); steps++) {
            visited.add(PathfindingHelper.key(x, z));
            int height = terrain.height(x, z);
            path.add(new BlockPos(x, height, z));
            if (Math.abs(x - end.getX()) + Math.abs(z - end.getZ()) < stride * 2) return PathResult.found(path);
            double bestScore = Double.POSITIVE_INFINITY;
            int bestX = 0, bestZ = 0;
            for (int[] move : PathfindingHelper.NEIGHBORS) {
                int nx = x + move[0] * stride, nz = z + move[1] * stride;
                if (!terrain.contains(nx, nz) || visited.contains(PathfindingHelper.key(nx, nz))) continue;
                double value = score.of(x, z, height, nx, nz, move[0] != 0 && move[1] != 0, stride);
                if (value < bestScore) {
                    bestScore = value;
                    bestX = nx;
                    bestZ = nz;
                }
            }
            if (bestScore == Double.POSITIVE_INFINITY) return PathResult.failed();
            stalled = bestScore < record ? 0 : stalled + 1;
            if (stalled > patience) return PathResult.failed();
            record = Math.min(record, bestScore);
            x = bestX;
            z = bestZ;
        }
        return PathResult.failed();
    }
}
