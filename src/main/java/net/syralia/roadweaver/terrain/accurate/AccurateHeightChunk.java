package net.syralia.roadweaver.terrain.accurate;

/** The heightmaps of one chunk, 16×16 each, indexed z * 16 + x. */
public record AccurateHeightChunk(int chunkX, int chunkZ, int[] worldSurface, int[] oceanFloor, int[] motionBlocking) {
}
