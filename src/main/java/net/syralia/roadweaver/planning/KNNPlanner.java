/*
 * Links each structure to its three nearest others by squared X–Z distance, ties going to the
 * lower index, and merges the choices through a sorted set, so a pair chosen from both ends
 * appears once.
 */
package net.syralia.roadweaver.planning;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.StructureConnection;

/** Joins every structure to its nearest neighbours. */
public final class KNNPlanner implements NetworkPlanner {
    /**
     * With four or fewer structures every structure picks all the others, so every pair is joined.
     */
    static final int NEIGHBORS = 3;

    @Override
    public List<StructureConnection> plan(List<BlockPos> structures) {
        int n = structures.size();
        TreeSet<Long> pairs = new TreeSet<>();
        for (int i = 0; i < n; i++) {
            int from = i;
            IntStream.range(0, n).filter(j -> j != from).boxed()
                    .sorted(Comparator.comparingLong((Integer j) -> NetworkPlanner.distanceSquared(structures.get(from), structures.get(j)))
                            .thenComparingInt(j -> j))
                    .limit(NEIGHBORS)
                    .forEach(j -> pairs.add(NetworkPlanner.pair(from, j, n)));
        }
        return NetworkPlanner.edges(structures, pairs);
    }
}
