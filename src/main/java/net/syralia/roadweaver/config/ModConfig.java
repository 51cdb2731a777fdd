/*
 * Groups the planning, pathfinding, performance and experimental sections under one root. Gson
 * fills the root from the file, and sanitize lets each section repair its own values.
 */
package net.syralia.roadweaver.config;

import net.syralia.roadweaver.config.sub.ExperimentalRoadConfig;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.config.sub.PerformanceConfig;
import net.syralia.roadweaver.config.sub.PlanningConfig;

/**
 * Root of the mod config, saved as one JSON file.
 */
public final class ModConfig {
    private PlanningConfig planning = new PlanningConfig();
    private PathfindingCostConfig pathfinding = new PathfindingCostConfig();
    private PerformanceConfig performance = new PerformanceConfig();
    private ExperimentalRoadConfig experimental = new ExperimentalRoadConfig();

    public PlanningConfig planning() { return planning; }
    public PathfindingCostConfig pathfinding() { return pathfinding; }
    public PerformanceConfig performance() { return performance; }
    public ExperimentalRoadConfig experimental() { return experimental; }

    /**
     * Sections missing from the file read as null and get their defaults back.
     */
    public void sanitize() {
        // Null sections are replaced first, because the per-section sanitize calls below would
        // otherwise throw on a null section.
        if (planning == null) planning = new PlanningConfig();
        if (pathfinding == null) pathfinding = new PathfindingCostConfig();
        if (performance == null) performance = new PerformanceConfig();
        if (experimental == null) experimental = new ExperimentalRoadConfig();
        // Each section clamps or defaults its own fields; this root only guarantees that every
        // section exists.
        planning.sanitize();
        pathfinding.sanitize();
        performance.sanitize();
        experimental.sanitize();
    }
}
