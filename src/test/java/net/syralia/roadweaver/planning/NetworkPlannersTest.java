package net.syralia.roadweaver.planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.config.sub.PlanningConfig.PlanningAlgorithm;
import net.syralia.roadweaver.core.model.StructureConnection;

import org.junit.jupiter.api.Test;

class NetworkPlannersTest {
    private static BlockPos at(int x, int z) {
        return new BlockPos(x, 0, z);
    }

    /** Each edge as "i-j" over the input's indices, i < j. */
    private static Set<String> plan(PlanningAlgorithm algorithm, List<BlockPos> points) {
        List<StructureConnection> edges = NetworkPlannerFactory.create(algorithm).plan(points);
        Set<String> pairs = edges.stream().map(edge -> {
            int a = points.indexOf(edge.from()), b = points.indexOf(edge.to());
            return Math.min(a, b) + "-" + Math.max(a, b);
        }).collect(Collectors.toSet());
        assertEquals(edges.size(), pairs.size(), algorithm + " repeats an edge");
        assertTrue(pairs.stream().noneMatch(pair -> pair.split("-")[0].equals(pair.split("-")[1])));
        return pairs;
    }

    @Test
    void eachPlannerJoinsTheStructuresByItsRule() {
        // A square with its centre (index 4).
        List<BlockPos> square = List.of(at(0, 0), at(100, 0), at(0, 100), at(100, 100), at(50, 50));
        Set<String> spokes = Set.of("0-4", "1-4", "2-4", "3-4");
        Set<String> sides = Set.of("0-1", "0-2", "1-3", "2-3");
        assertEquals(spokes, plan(PlanningAlgorithm.MST, square));
        // The centre is nearer to both ends of every side, so the neighbourhood graph keeps only spokes.
        assertEquals(spokes, plan(PlanningAlgorithm.RNG, square));
        Set<String> delaunay = plan(PlanningAlgorithm.DELAUNAY, square);
        assertTrue(delaunay.containsAll(spokes) && delaunay.containsAll(sides));
        assertEquals(8, delaunay.size(), "no diagonal crosses the centre: " + delaunay);

        // A near-equilateral triangle: no third point blocks a side.
        List<BlockPos> triangle = List.of(at(0, 0), at(100, 0), at(50, 87));
        assertEquals(Set.of("0-1", "0-2", "1-2"), plan(PlanningAlgorithm.RNG, triangle));

        // Along a line each structure also reaches past its neighbour to its three nearest.
        List<BlockPos> line = List.of(at(0, 0), at(10, 0), at(20, 0), at(30, 0), at(40, 0));
        assertEquals(Set.of("0-1", "0-2", "0-3", "1-2", "1-3", "2-3", "2-4", "3-4", "1-4"),
                plan(PlanningAlgorithm.KNN, line));
        assertEquals(Set.of("0-1", "1-2", "2-3", "3-4"), plan(PlanningAlgorithm.DELAUNAY, line));

        // Branches snap, in order of distance from the first structure, to the nearest one placed.
        List<BlockPos> branches = List.of(at(0, 0), at(100, 0), at(0, 150), at(100, 140));
        assertEquals(Set.of("0-1", "0-2", "2-3"), plan(PlanningAlgorithm.SNAP_BRANCH, branches));
        assertEquals(Set.of("0-1", "1-3", "2-3"), plan(PlanningAlgorithm.MST, branches));

        for (PlanningAlgorithm algorithm : PlanningAlgorithm.values()) {
            assertEquals(Set.of(), plan(algorithm, List.of(at(5, 5))));
            assertEquals(Set.of("0-1"), plan(algorithm, List.of(at(5, 5), at(50, -20))));
        }
    }
}
