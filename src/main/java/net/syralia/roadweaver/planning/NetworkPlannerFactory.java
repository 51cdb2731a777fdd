/*
 * Maps a planning algorithm choice to a planner, building a new instance on every call.
 */
package net.syralia.roadweaver.planning;

import net.syralia.roadweaver.config.sub.PlanningConfig;

public final class NetworkPlannerFactory {

    private NetworkPlannerFactory() {}

    public static NetworkPlanner create(PlanningConfig.PlanningAlgorithm algorithm) {
        // Each constant shown gets its own planner class. A null algorithm makes the switch throw
        // NullPointerException.
        return switch (algorithm) {
            case KNN -> new KNNPlanner();
            case DELAUNAY -> new DelaunayPlanner();
            case RNG -> new RNGPlanner();
            case MST -> new MSTPlanner();
            case SNAP_BRANCH -> new SnapBranchPlanner();
        };
    }
}
