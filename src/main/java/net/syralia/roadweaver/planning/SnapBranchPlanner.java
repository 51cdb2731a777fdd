package net.syralia.roadweaver.planning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.StructureConnection;

/**
 * Grows branches outward from the first structure: structures are taken by their distance from it,
 * and each snaps to the nearest structure already on the network.
 */
public final class SnapBranchPlanner implements NetworkPlanner {
    @Override
    public List<StructureConnection> plan(List<BlockPos> structures) {
        int n = structures.size();
        if (n < 2) return List.of();
        BlockPos root = structures.getFirst();
        List<Integer> order = new ArrayList<>();
        for (int i = 1; i < n; i++) order.add(i);
        order.sort(Comparator.comparingLong((Integer i) -> NetworkPlanner.distanceSquared(root, structures.get(i)))
                .thenComparingInt(i -> i));
        List<Integer> network = new ArrayList<>(List.of(0));
        List<Long> pairs = new ArrayList<>();
        for (int next : order) {
            int nearest = network.stream().min(Comparator.comparingLong((Integer i) ->
                    NetworkPlanner.distanceSquared(structures.get(i), structures.get(next)))).orElseThrow();
            pairs.add(NetworkPlanner.pair(nearest, next, n));
            network.add(next);
        }
        return NetworkPlanner.edges(structures, pairs);
    }
}
