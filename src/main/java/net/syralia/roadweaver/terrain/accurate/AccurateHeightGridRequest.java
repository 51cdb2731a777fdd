package net.syralia.roadweaver.terrain.accurate;

/** A rectangle of columns from (minX, minZ), width × height samples step blocks apart, row-major. */
public record AccurateHeightGridRequest(int minX, int minZ, int width, int height, int step) {
    public int sampleCount() {
        return Math.multiplyExact(width, height);
    }

    public int blockX(int index) {
        return minX + index % width * step;
    }

    public int blockZ(int index) {
        return minZ + index / width * step;
    }
}
