/*
 * Builds a minimum spanning tree over the structures' X and Z positions with Prim's algorithm in
 * O(n²), returning its n−1 edges in the order their structures join the tree; squared distances
 * rank edges the same as true distances.
 */
package net.syralia.roadweaver.planning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.StructureConnection;

/** The minimum spanning tree: every structure reached with the least total road length (Prim). */
public final class MSTPlanner implements NetworkPlanner {
    @Override
    public List<StructureConnection> plan(List<BlockPos> structures) {
        int n = structures.size();
        List<Long> pairs = new ArrayList<>();
        if (n < 2) return List.of();
        boolean[] inTree = new boolean[n];
        // best[i] is i's least squared distance to any tree structure, and via[i] is that
        // structure.
        long[] best = new long[n];
        int[] via = new int[n];
        Arrays.fill(best, Long.MAX_VALUE);
        // Index 0 is picked first and adds no edge.
        best[0] = 0L;
        for (int added = 0; added < n; added++) {
            int next = -1;
            for (int i = 0; i < n; i++) {
                // The strict comparison favours the lowest index on ties.
                if (!inTree[i] && (next < 0 || best[i] < best[next])) next = i;
            }
            inTree[next] = true;
            if (added > 0) pairs.add(NetworkPlanner.pair(via[next], next, n));
            for (int i = 0; i < n; i++) {
                long d = NetworkPlanner.distanceSquared(structures.get(next), structures.get(i));
                if (!inTree[i] && d < best[i]) {
                    best[i] = d;
                    via[i] = next;
                }
            }
        }
        return NetworkPlanner.edges(structures, pairs);
    }
}
