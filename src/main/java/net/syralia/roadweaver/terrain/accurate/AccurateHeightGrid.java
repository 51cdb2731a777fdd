package net.syralia.roadweaver.terrain.accurate;

/** The heightmaps of a grid request, in its row-major sample order. */
public record AccurateHeightGrid(AccurateHeightGridRequest request, int[] worldSurface, int[] oceanFloor,
                                 int[] motionBlocking) {
}
