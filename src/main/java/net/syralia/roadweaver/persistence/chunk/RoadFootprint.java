/*
 * Collects the chunks a road touches: around each segment's middle position it takes a square
 * reaching half the road width in X and Z, and records every chunk that square overlaps, each
 * chunk once.
 */
package net.syralia.roadweaver.persistence.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.RoadData;
import net.syralia.roadweaver.core.model.RoadSegmentPlacement;

/** The chunks a road covers, keyed chunk X in the high 32 bits and chunk Z in the low 32. */
public record RoadFootprint(Set<Long> chunkKeys) {
    public static RoadFootprint from(RoadData road) {
        Set<Long> keys = new LinkedHashSet<>();
        int half = road.width() / 2;
        for (RoadSegmentPlacement segment : road.roadSegmentList()) {
            BlockPos middle = segment.middlePos();
            // Shifting right by 4 floors to the chunk index, negatives included; e.g. middle X 15
            // with width 5 (half 2) spans 13..17, which covers chunks 0 and 1.
            for (int x = (middle.getX() - half) >> 4; x <= (middle.getX() + half) >> 4; x++) {
                for (int z = (middle.getZ() - half) >> 4; z <= (middle.getZ() + half) >> 4; z++) {
                    keys.add((long) x << 32 | z & 0xFFFFFFFFL);
                }
            }
        }
        // The returned set is immutable.
        return new RoadFootprint(Set.copyOf(keys));
    }
}
