package net.syralia.roadweaver.pathfinding;

import java.util.List;

import net.minecraft.core.BlockPos;

/** The outcome of one search: the route from start to end, empty when none was found. */
public record PathResult(boolean success, List<BlockPos> rawPath) {
    public static PathResult found(List<BlockPos> path) {
        return new PathResult(true, List.copyOf(path));
    }

    public static PathResult failed() {
        return new PathResult(false, List.of());
    }

    public boolean hasRawPath() {
        return !rawPath.isEmpty();
    }
}
