/*
 * Runs a weighted A* search over a coarse grid whose cells lie stride blocks apart, returning the
 * route as block positions plus the expansion count and an outcome label. Cell data lives in
 * lazily allocated 16 by 16 pages keyed by packed cell coordinates. The open set is an int heap of
 * tokens that index the parallel openKeys and priorities lists, and each cell's queueEntry
 * remembers its newest token so older heap entries are skipped. find expands cells, reconstruct
 * walks parent keys back to the start, and ThrottleHelper is reset before each search and cleared
 * after it.
 */
package net.syralia.roadweaver.pathfinding.impl;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntHeapPriorityQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

public final class PredictedAStarPathfinder {

    /**
     * Cell coordinates split into a page key (x >> 4, z >> 4) and a slot (x & 15, z & 15), which
     * also handles negatives: cell -1 lands in page -1, slot 15.
     */
    private static final int PAGE_BITS = 4;
    private static final int PAGE_SIZE = 1 << PAGE_BITS;
    private static final int PAGE_MASK = PAGE_SIZE - 1;
    private static final int CLOSED = -1;

    private static final int WATER_BIOME_COST = 12;
    /**
     * Priorities use 1.2 times the heuristic, favoring cells nearer the goal and trading some path
     * optimality for fewer expansions.
     */
    private static final double HEURISTIC_EPSILON = 0.2D;
    /**
     * Four orthogonal offsets, then four diagonal ones; diagonal moves are charged diagStepCost.
     */
    private static final int[][] NEIGHBORS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    public record Result(List<BlockPos> path, int expanded, String outcome) {}

    /**
     * Per-cell arrays indexed by index(). Height and penalty are filled once, when a cell is first
     * seen; cost and parent are rewritten whenever a cheaper route reaches the cell.
     */
    private static final class Page {
        // 0 = not yet seen; -1 = closed; >0 = live queue token + 1.
        private final int[] queueEntry = new int[PAGE_SIZE * PAGE_SIZE];
        private final int[] height = new int[queueEntry.length];
        private final double[] cost = new double[queueEntry.length];
        private final double[] penalty = new double[queueEntry.length];
        private final long[] parent = new long[queueEntry.length];
    }

    private PredictedAStarPathfinder() {
    }

    /**
     * Block coordinates become cells by dividing by the stride, truncating toward zero, so with
     * stride 4 block x -5 becomes cell -1, which maps back to block -4. The start cell enters with
     * cost 0 and the start's own Y as its height.
     */
    public static Result find(
            BlockPos start,
            BlockPos end,
            PathTerrainField terrain,
            PathfindingCostConfig costs,
            int duty
    ) {
        int stride = costs.effectiveAStarStep();
        int startX = start.getX() / stride;
        int startZ = start.getZ() / stride;
        long startKey = key(startX, startZ);

        Long2ObjectOpenHashMap<Page> pages = new Long2ObjectOpenHashMap<>();
        LongArrayList openKeys = new LongArrayList();
        DoubleArrayList priorities = new DoubleArrayList();
        IntHeapPriorityQueue open = new IntHeapPriorityQueue((a, b) ->
                Double.compare(priorities.getDouble(a), priorities.getDouble(b)));

        Page startPage = page(pages, startX, startZ);
        int startIndex = index(startX, startZ);
        startPage.height[startIndex] = start.getY();
        startPage.queueEntry[startIndex] = 1;
        openKeys.add(startKey);
        priorities.add(heuristic(start.getX(), start.getZ(), end, costs));
        open.enqueue(0);

        // |dz*x - dx*z + lineC| / length is a point's perpendicular distance in blocks from the
        // straight start-end line, and the extra stride divisor turns it into cells before
        // deviationWeight applies. When start equals end the length is 0 and this penalty is
        // dropped.
        double dx = (double) end.getX() - start.getX();
        double dz = (double) end.getZ() - start.getZ();
        double length = Math.hypot(dx, dz);
        double lineC = (double) end.getX() * start.getZ() - (double) end.getZ() * start.getX();
        double deviationFactor = length == 0.0D ? 0.0D : costs.deviationWeight() / (length * stride);

        int expanded = 0;
        int maxNodes = Math.max(1, costs.aStarMaxSteps());
        ThrottleHelper.resetThrottle();
        try {
            while (!open.isEmpty() && expanded < maxNodes) {
                // An interrupted worker thread aborts with CancellationException; the finally
                // block still clears the throttle.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException("Predicted road search interrupted");
                }

                int token = open.dequeueInt();
                long key = openKeys.getLong(token);
                int cellX = (int) (key >> 32);
                int cellZ = (int) key;
                Page page = page(pages, cellX, cellZ);
                int index = index(cellX, cellZ);
                // Skip stale queue entries superseded by a cheaper one
                if (page.queueEntry[index] != token + 1) continue;

                expanded++;
                // Every 256th expansion calls ThrottleHelper.throttle with the caller's duty
                // value.
                if ((expanded & 255) == 0) ThrottleHelper.throttle(duty);

                int nearX = cellX * stride;
                int nearZ = cellZ * stride;
                // The goal test uses Manhattan distance in blocks because the end may not lie on
                // the grid: with stride 4, a cell whose block corner is within 7 blocks of the end
                // counts as reached.
                if (Math.abs(nearX - end.getX()) + Math.abs(nearZ - end.getZ()) < stride * 2) {
                    return new Result(reconstruct(pages, startKey, key, stride), expanded, "found");
                }

                // Closed cells are never reopened, even if a cheaper route to them turns up later.
                page.queueEntry[index] = CLOSED;
                int baseHeight = page.height[index];
                double baseCost = page.cost[index];
                for (int[] n : NEIGHBORS) {
                    int cx = cellX + n[0];
                    int cz = cellZ + n[1];
                    int x = cx * stride;
                    int z = cz * stride;
                    // Neighbors outside the terrain field are never sampled or queued.
                    if (!terrain.contains(x, z)) continue;

                    Page nextPage = page(pages, cx, cz);
                    int nextIndex = index(cx, cz);
                    int state = nextPage.queueEntry[nextIndex];
                    if (state == CLOSED) continue;

                    // On a first visit the terrain is sampled once, caching the height and a
                    // combined penalty for water biome, terrain stability, water depth, nearby
                    // water and distance from the straight line.
                    if (state == 0) {
                        PathTerrainField.SampleBundle bundle = terrain.sampleBundle(x, z);
                        nextPage.height[nextIndex] = bundle.height();
                        int stability = PathfindingHelper.calculateTerrainStability(terrain, x, z, bundle.height(), stride);
                        nextPage.penalty[nextIndex] =
                                (bundle.waterBiome() ? WATER_BIOME_COST * costs.biomeWeight() : 0.0D)
                                        + stability * costs.stabilityWeight()
                                        + (bundle.columnWater() ? bundle.waterDepth() * costs.waterDepthWeight() : 0)
                                        + (terrain.isNearWater(x, z, stride) ? costs.nearWaterCost() : 0)
                                        + Math.abs(dz * x - dx * z + lineC) * deviationFactor;
                    }

                    double step = n[0] != 0 && n[1] != 0 ? costs.diagStepCost() : costs.orthoStepCost();
                    // The edge cost is the step cost, plus the height change times
                    // elevationWeight, plus the destination's cached penalty.
                    double nextCost = baseCost
                            + step
                            + Math.abs(nextPage.height[nextIndex] - baseHeight) * costs.elevationWeight()
                            + nextPage.penalty[nextIndex];
                    // An already queued cell is re-queued only when the new cost is strictly
                    // lower.
                    if (state != 0 && nextCost >= nextPage.cost[nextIndex]) continue;

                    nextPage.cost[nextIndex] = nextCost;
                    nextPage.parent[nextIndex] = key;
                    // A new token is appended instead of updating the heap; the cell records token
                    // + 1, which leaves its older heap entry stale.
                    int entry = priorities.size();
                    nextPage.queueEntry[nextIndex] = entry + 1;
                    openKeys.add(key(cx, cz));
                    priorities.add(nextCost + (1.0D + HEURISTIC_EPSILON) * heuristic(x, z, end, costs));
                    open.enqueue(entry);
                }
            }
            // An exhausted open set reports unreachable and reaching maxNodes reports budget, both
            // with an empty path.
            return new Result(List.of(), expanded, expanded >= maxNodes ? "budget" : "unreachable");
        } finally {
            ThrottleHelper.clearThrottle();
        }
    }

    /**
     * Approximate diagonal distance in blocks: dx 10 and dz 4 give 14 - 2.4 = 11.6, which is then
     * scaled by heuristicWeight.
     */
    private static double heuristic(int x, int z, BlockPos end, PathfindingCostConfig costs) {
        int dx = Math.abs(x - end.getX());
        int dz = Math.abs(z - end.getZ());
        double distance = dx + dz - (0.6D * Math.min(dx, dz));
        return distance * costs.heuristicWeight();
    }

    /**
     * Follows parent keys from the goal cell back to the start key, placing each point at the
     * cell's block corner with its cached height, then reverses the list so it begins at the
     * start.
     */
    private static List<BlockPos> reconstruct(Long2ObjectOpenHashMap<Page> pages, long start, long key, int stride) {
        List<BlockPos> path = new ArrayList<>();
        long current = key;
        while (true) {
            int x = (int) (current >> 32);
            int z = (int) current;
            Page page = page(pages, x, z);
            int index = index(x, z);
            path.add(new BlockPos(x * stride, page.height[index], z * stride));
            if (current == start) break;
            current = page.parent[index];
        }
        Collections.reverse(path);
        return path;
    }

    private static Page page(Long2ObjectOpenHashMap<Page> pages, int x, int z) {
        return pages.computeIfAbsent(key(x >> PAGE_BITS, z >> PAGE_BITS), ignored -> new Page());
    }

    private static int index(int x, int z) {
        return ((z & PAGE_MASK) << PAGE_BITS) | (x & PAGE_MASK);
    }

    /**
     * Packs x into the high 32 bits and z, as unsigned, into the low 32 bits; callers recover z
     * with an (int) cast, so z = -1 round-trips as -1.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | Integer.toUnsignedLong(z);
    }
}
