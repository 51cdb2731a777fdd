/*
 * Maps a block coordinate to the sample cell that contains it and reads that cell from the
 * row-major arrays.
 */
package net.syralia.roadweaver.terrain.coarse;

/** Coarse terrain: per sample cell the surface, ocean floor and map colour, row-major. */
public record CoarseTerrainTile(CoarseTerrainTileKey key, short[] heights, short[] oceanFloors, int[] argb) {
    public boolean contains(int x, int z) {
        int size = key.tileSizeChunks() * 16;
        // Half-open bounds: the tile covers tileSizeChunks × 16 blocks from its minimum corner.
        return x >= key.minX() && z >= key.minZ() && x < key.minX() + size && z < key.minZ() + size;
    }

    private int index(int x, int z) {
        // Assumes contains holds. With step 4 and 128 samples per side, offset (10, 9) gives 9 / 4
        // × 128 + 10 / 4 = 258.
        return (z - key.minZ()) / key.step() * key.samples() + (x - key.minX()) / key.step();
    }

    public int height(int x, int z) {
        return heights[index(x, z)];
    }

    public int oceanFloor(int x, int z) {
        return oceanFloors[index(x, z)];
    }

    public int terrainArgb(int x, int z) {
        return argb[index(x, z)];
    }
}
