package net.syralia.roadweaver.core.model;

import net.minecraft.core.BlockPos;

/**
 * Labels the segments between two segment midpoints, inclusive.
 */
public record RoadSpan(BlockPos start, BlockPos end, Type type) {
    public enum Type {
        BRIDGE,
        TUNNEL
    }
}
