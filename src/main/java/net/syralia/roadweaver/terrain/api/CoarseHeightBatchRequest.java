package net.syralia.roadweaver.terrain.api;

/** A grid of sampleWidth × sampleHeight columns from (minX, minZ), step blocks apart, row-major. */
public record CoarseHeightBatchRequest(int minX, int minZ, int sampleWidth, int sampleHeight, int step) {
    public int sampleCount() {
        return Math.multiplyExact(sampleWidth, sampleHeight);
    }

    public int blockXAt(int x) {
        return minX + x * step;
    }

    public int blockZAt(int z) {
        return minZ + z * step;
    }
}
