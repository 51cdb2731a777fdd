package net.syralia.roadweaver.core.model;

import net.minecraft.core.BlockPos;

/**
 * One placed road segment; the middle points of a road's segments form its centre line.
 */
public record RoadSegmentPlacement(BlockPos middlePos) {
}
