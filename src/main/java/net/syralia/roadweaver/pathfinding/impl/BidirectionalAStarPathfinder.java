/*
 * Finds a grid route by running two A* searches, one from the start toward the end and one from
 * the end toward the start, each kept in its own Side. Each iteration expands the side with the
 * cheaper queue front and records a candidate meeting whenever a settled column has also been
 * reached by the other side. The loop stops when neither front can beat the best meeting, or when
 * the step budget runs out. The route is then joined from the forward parents up to the meeting
 * and the backward parents back down to the end. The thread is throttled to the configured duty
 * cycle and ends with CancellationException when interrupted.
 */
package net.syralia.roadweaver.pathfinding.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.pathfinding.PathResult;
import net.syralia.roadweaver.pathfinding.Pathfinder;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

/**
 * A* from both ends at once over the field's grid. The searches take turns; the route is the best
 * meeting found once neither queue can offer a cheaper one.
 */
public final class BidirectionalAStarPathfinder implements Pathfinder {
    /**
     * Priority is the known cost plus the heuristic; the key packs X into the high 32 bits and Z
     * into the low 32.
     */
    private record Entry(double priority, long key) {
    }

    /**
     * One direction's state: the best known cost and parent per column key, the settled keys, and
     * a queue that pops the lowest priority first. A key can be queued more than once, and stale
     * copies are dropped when polled.
     */
    private static final class Side {
        final BlockPos goal;
        final boolean forward;
        final Map<Long, Double> cost = new HashMap<>();
        final Map<Long, Long> parent = new HashMap<>();
        final Set<Long> closed = new HashSet<>();
        final PriorityQueue<Entry> open = new PriorityQueue<>((a, b) -> Double.compare(a.priority, b.priority));

        /**
         * The origin starts at cost 0 with no parent, which is where walk stops.
         */
        Side(BlockPos from, BlockPos goal, boolean forward, PathfindingCostConfig costs) {
            this.goal = goal;
            this.forward = forward;
            long key = PathfindingHelper.key(from.getX(), from.getZ());
            cost.put(key, 0.0D);
            open.add(new Entry(PathfindingHelper.heuristic(from.getX(), from.getZ(), goal, costs), key));
        }

        /**
         * An empty queue reports infinity, so the other side is picked; when both are empty, the
         * stop test below always ends the loop.
         */
        double top() {
            return open.isEmpty() ? Double.POSITIVE_INFINITY : open.peek().priority;
        }
    }

    @Override
    public PathResult findPath(BlockPos start, BlockPos end, int pathWidth, ServerLevel level, int maxSteps,
                               TerrainSamplingCache cache, PathTerrainField terrain, PathfindingCostConfig costs) {
        int stride = costs.effectiveAStarStep();
        Side forward = new Side(start, end, true, costs), backward = new Side(end, start, false, costs);
        double best = Double.POSITIVE_INFINITY;
        // Read only when best is finite, and that happens only after a meeting has been assigned.
        long meeting = 0L;
        int duty = ConfigService.get().performance().threadDutyCycle();
        // Starts this thread's busy-time measurement; the finally block clears it even when the
        // search is cancelled.
        ThrottleHelper.resetThrottle();
        try {
            // At least one expansion runs even when maxSteps is 0 or negative; skipped stale
            // entries also use up the budget.
            for (int expanded = 0; expanded < Math.max(1, maxSteps); expanded++) {
                if (Thread.currentThread().isInterrupted()) throw new CancellationException("Road search interrupted");
                // Only every 256th iteration (255, 511, …) may sleep.
                if ((expanded & 255) == 255) ThrottleHelper.throttle(duty);
                // Neither side can improve on the best meeting once both queue fronts cost as much.
                if (Math.min(forward.top(), backward.top()) >= best) break;
                // On a tie the forward side expands.
                Side side = forward.top() <= backward.top() ? forward : backward;
                Side other = side == forward ? backward : forward;
                Entry entry = side.open.poll();
                // A key that was already settled comes from a stale, costlier entry.
                if (!side.closed.add(entry.key)) continue;
                double base = side.cost.get(entry.key);
                Double across = other.cost.get(entry.key);
                // A column reached by both sides joins the two half-routes; e.g. a forward cost of
                // 7.5 and a backward cost of 4.0 give a candidate of 11.5, which is kept only if
                // it is below best.
                if (across != null && base + across < best) {
                    best = base + across;
                    meeting = entry.key;
                }
                // The arithmetic shift recovers X, and the int cast keeps the low 32 bits as Z.
                int x = (int) (entry.key >> 32), z = (int) entry.key, height = terrain.height(x, z);
                for (int[] move : PathfindingHelper.NEIGHBORS) {
                    int nx = x + move[0] * stride, nz = z + move[1] * stride;
                    long next = PathfindingHelper.key(nx, nz);
                    // Columns outside the field, and columns this side has already settled, are
                    // not relaxed.
                    if (!terrain.contains(nx, nz) || side.closed.contains(next)) continue;
                    boolean diagonal = move[0] != 0 && move[1] != 0;
                    // Costs are those of travelling from start to end, so the backward side prices
                    // the move from the neighbour into this column.
                    double step = side.forward
                            ? PathfindingHelper.moveCost(terrain, costs, height, nx, nz, diagonal, stride)
                            : PathfindingHelper.moveCost(terrain, costs, terrain.height(nx, nz), x, z, diagonal, stride);
                    double total = base + step;
                    Double known = side.cost.get(next);
                    // Only a strictly cheaper cost replaces the known one and queues a new entry.
                    if (known != null && known <= total) continue;
                    side.cost.put(next, total);
                    side.parent.put(next, entry.key);
                    side.open.add(new Entry(total + PathfindingHelper.heuristic(nx, nz, side.goal, costs), next));
                }
            }
        } finally {
            ThrottleHelper.clearThrottle();
        }
        // No column was reached by both sides.
        if (best == Double.POSITIVE_INFINITY) return PathResult.failed();
        List<BlockPos> path = new ArrayList<>(PathfindingHelper.walk(terrain, forward.parent, meeting));
        List<BlockPos> tail = PathfindingHelper.walk(terrain, backward.parent, meeting);
        // The backward walk runs end..meeting, so it is appended in reverse from its
        // second-to-last element to avoid repeating the meeting; e.g. [end, a, meeting] appends a,
        // then end.
        for (int i = tail.size() - 2; i >= 0; i--) path.add(tail.get(i));
        return PathResult.found(path);
    }
}
