package net.syralia.roadweaver.terrain.accurate;

/** The three generation heightmaps of one column, each one above its highest matching block. */
public record AccurateHeightSample(int worldSurfaceWg, int oceanFloorWg, int motionBlockingNoLeaves) {
    /** x in the high 32 bits, z in the low 32 bits. */
    public static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }
}
