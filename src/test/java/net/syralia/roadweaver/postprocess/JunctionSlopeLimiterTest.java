/*
 * Checks that JunctionSlopeLimiter.limit rewrites a height profile in place around the points
 * flagged as fixed, using exact expected arrays for a limit argument of 2. A limit of -1 leaves
 * the input untouched.
 */
package net.syralia.roadweaver.postprocess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class JunctionSlopeLimiterTest {

    @Test
    void clampsAProfileThatClimbsTooFastFromAFixedAnchor() {
        int[] heights = {64, 72, 80, 80, 80};
        boolean[] fixed = {true, false, false, false, false};

        JunctionSlopeLimiter.limit(heights, fixed, 2);

        // From the anchor at 64, each point rises one block, even where the input held flat at 80.
        assertArrayEquals(new int[]{64, 65, 66, 67, 68}, heights);
    }

    @Test
    void betweenAnchorsTooFarApartTheProfileClimbsIntoTheHigherAndDisabledInputIsKept() {
        // Ten blocks over four segments is more than the limit allows: the points come down from the higher anchor.
        int[] heights = {10, 0, 0, 0, 20};
        JunctionSlopeLimiter.limit(heights, new boolean[]{true, false, false, false, true}, 2);
        assertArrayEquals(new int[]{10, 17, 18, 19, 20}, heights);

        int[] disabled = {0, 50};
        JunctionSlopeLimiter.limit(disabled, new boolean[]{true, false}, -1);
        assertArrayEquals(new int[]{0, 50}, disabled);
    }
}
