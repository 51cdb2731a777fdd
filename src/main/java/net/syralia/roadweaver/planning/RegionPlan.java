/*
 * Immutable snapshot of a rectangular planning area, with the algorithm and task settings chosen
 * when it was captured. It can also carry a seed anchor.
 */
package net.syralia.roadweaver.planning;

import net.syralia.roadweaver.config.ModConfig;
import net.syralia.roadweaver.config.RoadTaskSettings;
import net.syralia.roadweaver.config.sub.PlanningConfig;

public record RegionPlan(
        int minX,
        int minZ,
        int maxX,
        int maxZ,
        PlanningConfig.PlanningAlgorithm algorithm,
        RoadTaskSettings settings,
        RegionPlan.SeedAnchor seedAnchor
) {
    /**
     * scope() joins only radius and stride, so radius 3 and stride 2 give "3:2". tile and center
     * are left out of it.
     */
    public record SeedAnchor(int radius, int stride, long tile, long center) {
        public String scope() {
            return scope(radius, stride);
        }

        static String scope(int radius, int stride) {
            return radius + ":" + stride;
        }
    }

    /**
     * Builds a plan with seedAnchor left null.
     */
    public RegionPlan(
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            PlanningConfig.PlanningAlgorithm algorithm,
            RoadTaskSettings settings
    ) {
        this(minX, minZ, maxX, maxZ, algorithm, settings, null);
    }

    /**
     * Returns a copy with the anchor replaced. It is package-private, so only planning-package
     * code can attach one.
     */
    RegionPlan withSeedAnchor(SeedAnchor anchor) {
        return new RegionPlan(minX, minZ, maxX, maxZ, algorithm, settings, anchor);
    }

    public static RegionPlan capture(int minX, int minZ, int maxX, int maxZ, ModConfig config, boolean experimental) {
        // Equal bounds pass, so a single-column area is allowed. Only an inverted axis is
        // rejected; for example, minX 10 with maxX 5 throws.
        if (maxX < minX || maxZ < minZ) {
            throw new IllegalArgumentException("Invalid road planning rectangle");
        }

        // The same experimental flag picks both the planning section and the settings capture, so
        // the algorithm and the settings come from the same branch of the config.
        PlanningConfig planningConfig = experimental ? config.experimental().planning() : config.planning();
        return new RegionPlan(
                minX, minZ, maxX, maxZ,
                planningConfig.planningAlgorithm(),
                RoadTaskSettings.capture(config, experimental)
        );
    }
}
