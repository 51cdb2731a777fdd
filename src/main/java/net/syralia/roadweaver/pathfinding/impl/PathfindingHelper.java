package net.syralia.roadweaver.pathfinding.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

/** Grid and cost rules shared by the path searches. */
public final class PathfindingHelper {
    /** Eight moves on the grid, the four straight ones first. */
    static final int[][] NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int WATER_BIOME_COST = 12;

    private PathfindingHelper() {
    }

    /** The multiple of step at or below the coordinate. */
    public static int snapToGrid(int coord, int step) {
        return Math.floorDiv(coord, step) * step;
    }

    /** The largest height difference to the four straight neighbours stride blocks away that the field holds. */
    public static int calculateTerrainStability(PathTerrainField terrain, int x, int z, int height, int stride) {
        int worst = 0;
        for (int i = 0; i < 4; i++) {
            int nx = x + NEIGHBORS[i][0] * stride, nz = z + NEIGHBORS[i][1] * stride;
            if (terrain.contains(nx, nz)) worst = Math.max(worst, Math.abs(terrain.height(nx, nz) - height));
        }
        return worst;
    }

    /** What entering a column costs beyond the move: water biome, unstable ground, water depth and shore. */
    static double penalty(PathTerrainField terrain, PathfindingCostConfig costs, int x, int z, int stride) {
        PathTerrainField.SampleBundle bundle = terrain.sampleBundle(x, z);
        return (bundle.waterBiome() ? WATER_BIOME_COST * costs.biomeWeight() : 0.0D)
                + calculateTerrainStability(terrain, x, z, bundle.height(), stride) * costs.stabilityWeight()
                + (bundle.columnWater() ? bundle.waterDepth() * costs.waterDepthWeight() : 0.0D)
                + (terrain.isNearWater(x, z, stride) ? costs.nearWaterCost() : 0.0D);
    }

    /** The cost of one grid move into (x, z): its length, the climb and the column's penalty. */
    static double moveCost(PathTerrainField terrain, PathfindingCostConfig costs, int fromHeight,
                           int x, int z, boolean diagonal, int stride) {
        return (diagonal ? costs.diagStepCost() : costs.orthoStepCost())
                + Math.abs(terrain.height(x, z) - fromHeight) * costs.elevationWeight()
                + penalty(terrain, costs, x, z, stride);
    }

    /** Diagonal-aware distance to the goal, scaled by the heuristic weight. */
    static double heuristic(int x, int z, BlockPos end, PathfindingCostConfig costs) {
        int dx = Math.abs(x - end.getX()), dz = Math.abs(z - end.getZ());
        return (dx + dz - 0.6D * Math.min(dx, dz)) * costs.heuristicWeight();
    }

    static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    static BlockPos position(PathTerrainField terrain, long key) {
        int x = (int) (key >> 32), z = (int) key;
        return new BlockPos(x, terrain.height(x, z), z);
    }

    /** Follows the parent links from the key back to the root, and returns the route root first. */
    static List<BlockPos> walk(PathTerrainField terrain, Map<Long, Long> parents, long key) {
        List<BlockPos> path = new ArrayList<>();
        for (Long current = key; current != null; current = parents.get(current)) {
            path.add(position(terrain, current));
        }
        Collections.reverse(path);
        return path;
    }
}
