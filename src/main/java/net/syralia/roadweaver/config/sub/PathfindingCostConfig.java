/*
 * Holds the search algorithm, grid step and cost weights that path searches read. RoadTaskSettings
 * copies these through Gson, so every field here is saved with a planned road. sanitize rebuilds a
 * default instance and uses it as the fallback for null or non-finite values.
 */
package net.syralia.roadweaver.config.sub;

public final class PathfindingCostConfig {
    public enum PathfindingAlgorithm {
        GRADIENT_DESCENT,
        POTENTIAL_FIELD,
        ASTAR_BASIC,
        ASTAR_BIDIRECTIONAL
    }

    /**
     * Gson can set this to null when the file names an unknown constant; sanitize restores
     * ASTAR_BASIC.
     */
    private PathfindingAlgorithm pathfindingAlgorithm = PathfindingAlgorithm.ASTAR_BASIC;
    // A* 网格步长（方块）；blockSteps 为真时逐方块搜索
    private int aStarStep = 4;
    private boolean blockSteps = false;
    private int aStarMaxSteps = 200_000;

    // ---- 代价权重 ----
    private double deviationWeight = 1.0D;
    private double biomeWeight = 1.0D;
    private double stabilityWeight = 0.5D;
    private double waterDepthWeight = 2.0D;
    private double nearWaterCost = 2.0D;
    private double diagStepCost = 1.4142D;
    private double orthoStepCost = 1.0D;
    private double elevationWeight = 4.0D;
    private double heuristicWeight = 1.0D;

    /**
     * Costs for searches over seed-predicted terrain.
     */
    public static PathfindingCostConfig forPrediction() {
        return new PathfindingCostConfig();
    }

    /**
     * Switches the search to one-block steps, overriding aStarStep without changing it.
     */
    public void useBlockSteps() { this.blockSteps = true; }

    /**
     * The step the search actually uses. With blockSteps it is 1; otherwise it is aStarStep, which
     * sanitize keeps within 1 to 64.
     */
    public int effectiveAStarStep() { return blockSteps ? 1 : aStarStep; }

    public PathfindingAlgorithm pathfindingAlgorithm() { return pathfindingAlgorithm; }
    public int aStarMaxSteps() { return aStarMaxSteps; }
    public double deviationWeight() { return deviationWeight; }
    public double biomeWeight() { return biomeWeight; }
    public double stabilityWeight() { return stabilityWeight; }
    public double waterDepthWeight() { return waterDepthWeight; }
    public double nearWaterCost() { return nearWaterCost; }
    public double diagStepCost() { return diagStepCost; }
    public double orthoStepCost() { return orthoStepCost; }
    public double elevationWeight() { return elevationWeight; }
    public double heuristicWeight() { return heuristicWeight; }

    public void sanitize() {
        // A fresh instance supplies the default of each field as the fallback.
        PathfindingCostConfig defaults = new PathfindingCostConfig();
        if (pathfindingAlgorithm == null) pathfindingAlgorithm = defaults.pathfindingAlgorithm;
        // The step snaps search nodes to a grid, so it must be at least one block.
        aStarStep = Math.clamp(aStarStep, 1, 64);
        // Costs must stay finite and non-negative, or A* explores in the wrong order.
        deviationWeight = weight(deviationWeight, defaults.deviationWeight);
        biomeWeight = weight(biomeWeight, defaults.biomeWeight);
        stabilityWeight = weight(stabilityWeight, defaults.stabilityWeight);
        waterDepthWeight = weight(waterDepthWeight, defaults.waterDepthWeight);
        nearWaterCost = weight(nearWaterCost, defaults.nearWaterCost);
        diagStepCost = weight(diagStepCost, defaults.diagStepCost);
        orthoStepCost = weight(orthoStepCost, defaults.orthoStepCost);
        elevationWeight = weight(elevationWeight, defaults.elevationWeight);
        heuristicWeight = weight(heuristicWeight, defaults.heuristicWeight);
    }

    /**
     * Negative finite values clamp to 0, and NaN or infinity take the fallback. For example, -3.0
     * becomes 0.0, and an infinite elevationWeight becomes 4.0.
     */
    private static double weight(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : fallback;
    }
}
