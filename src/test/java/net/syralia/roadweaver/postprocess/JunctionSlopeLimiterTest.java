package net.syralia.roadweaver.postprocess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JunctionSlopeLimiterTest {

    @Test
    void clampsAProfileThatClimbsTooFastFromAFixedAnchor() {
        int[] heights = {64, 72, 80, 80, 80};
        boolean[] fixed = {true, false, false, false, false};

        JunctionSlopeLimiter.limit(heights, fixed, 2);

        assertEquals(64, heights[0]);
        for (int i = 1; i < heights.length; i++) {
            assertTrue(Math.abs(heights[i] - heights[i - 1]) <= 1, "step at " + i);
            if (i >= 2) assertTrue(Math.abs(heights[i] - heights[i - 2]) <= 2, "two-step at " + i);
        }
        assertArrayEquals(new int[]{64, 65, 66, 67, 68}, heights);
    }

    @Test
    void interpolatesBetweenAnchorsTooFarApartAndSkipsShortOrDisabledInput() {
        int[] heights = {10, 0, 0, 0, 20};
        JunctionSlopeLimiter.limit(heights, new boolean[]{true, false, false, false, true}, 2);
        assertEquals(10, heights[0]);
        assertEquals(20, heights[4]);
        assertTrue(heights[1] <= heights[2] && heights[2] <= heights[3]);

        int[] disabled = {0, 50};
        JunctionSlopeLimiter.limit(disabled, new boolean[]{true, false}, -1);
        assertArrayEquals(new int[]{0, 50}, disabled);
    }
}
