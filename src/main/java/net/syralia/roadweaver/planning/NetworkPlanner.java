package net.syralia.roadweaver.planning;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.StructureConnection;

/** Chooses which pairs of structures a road joins. */
public interface NetworkPlanner {
    /** Each chosen pair once, as a PLANNED connection, in a stable order; X and Z alone count. */
    List<StructureConnection> plan(List<BlockPos> structures);

    static long distanceSquared(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** Connections for the index pairs, each encoded as i * n + j with i < j. */
    static List<StructureConnection> edges(List<BlockPos> structures, Iterable<Long> pairs) {
        List<StructureConnection> edges = new ArrayList<>();
        int n = structures.size();
        for (long pair : pairs) {
            edges.add(new StructureConnection(structures.get((int) (pair / n)), structures.get((int) (pair % n))));
        }
        return edges;
    }

    static long pair(int a, int b, int n) {
        return (long) Math.min(a, b) * n + Math.max(a, b);
    }
}
