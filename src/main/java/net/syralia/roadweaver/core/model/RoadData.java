package net.syralia.roadweaver.core.model;

import java.util.List;

/**
 * A stored road: its segments, span labels, per-segment target heights and width. The owner keys
 * are the 2D keys of the two structures it joins, or {@link Long#MIN_VALUE} for none.
 */
public record RoadData(long ownerA2dKey,
                       long ownerB2dKey,
                       List<RoadSegmentPlacement> roadSegmentList,
                       List<RoadSpan> spans,
                       List<Integer> targetY,
                       int width) {
    public boolean hasOwnerPair() {
        return ownerA2dKey != Long.MIN_VALUE && ownerB2dKey != Long.MIN_VALUE;
    }
}
