package net.syralia.roadweaver.planning.pipeline;

/** A block rectangle, bounds inclusive, whose seed terrain automatic planning is sampling. */
public record AutomaticPlanningSamplingBounds(int minX, int minZ, int maxX, int maxZ) {
}
