package net.syralia.roadweaver.planning;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.StructureConnection;

/**
 * The relative neighbourhood graph: two structures are joined unless a third lies closer to both
 * of them than they are to each other.
 */
public final class RNGPlanner implements NetworkPlanner {
    @Override
    public List<StructureConnection> plan(List<BlockPos> structures) {
        int n = structures.size();
        TreeSet<Long> pairs = new TreeSet<>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                long d = NetworkPlanner.distanceSquared(structures.get(i), structures.get(j));
                boolean blocked = false;
                for (int k = 0; k < n && !blocked; k++) {
                    blocked = k != i && k != j
                            && Math.max(NetworkPlanner.distanceSquared(structures.get(i), structures.get(k)),
                            NetworkPlanner.distanceSquared(structures.get(j), structures.get(k))) < d;
                }
                if (!blocked) pairs.add(NetworkPlanner.pair(i, j, n));
            }
        }
        return NetworkPlanner.edges(structures, pairs);
    }
}
