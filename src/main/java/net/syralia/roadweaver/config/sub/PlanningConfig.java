/*
 * Holds how the road network between structures is planned, plus a switch that writes raw path
 * results to disk for the client's debug overlay.
 */
package net.syralia.roadweaver.config.sub;

public final class PlanningConfig {
    public enum PlanningAlgorithm {
        KNN,
        DELAUNAY,
        RNG,
        MST,
        SNAP_BRANCH
    }

    // 结构间道路网络的规划算法
    private PlanningAlgorithm planningAlgorithm = PlanningAlgorithm.RNG;

    // 将原始寻路结果写盘，供客户端调试叠加层查看
    private boolean debugRawPaths = false;

    public PlanningAlgorithm planningAlgorithm() { return planningAlgorithm; }

    public boolean debugRawPaths() { return debugRawPaths; }

    public void sanitize() {
        // An unknown algorithm name in the file reads as null.
        if (planningAlgorithm == null) planningAlgorithm = PlanningAlgorithm.RNG;
    }
}
