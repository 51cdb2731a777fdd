/*
 * Maps a configured pathfinding algorithm to a new Pathfinder instance.
 */
package net.syralia.roadweaver.pathfinding.impl;

import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.pathfinding.Pathfinder;

public final class PathfinderFactory {

    private PathfinderFactory() {
    }

    /**
     * A switch expression without a default must cover every enum constant, and each call builds a
     * fresh instance; a null algorithm throws NullPointerException from the switch.
     */
    public static Pathfinder create(PathfindingCostConfig.PathfindingAlgorithm algorithm) {
        return switch (algorithm) {
            case GRADIENT_DESCENT -> new GradientDescentPathfinder();
            case POTENTIAL_FIELD -> new PotentialFieldPathfinder();
            case ASTAR_BASIC -> new BasicAStarPathfinder();
            case ASTAR_BIDIRECTIONAL -> new BidirectionalAStarPathfinder();
        };
    }
}
