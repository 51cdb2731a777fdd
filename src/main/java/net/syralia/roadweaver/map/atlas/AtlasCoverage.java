/*
 * Records which 64-block cells of one 2048-block square region have map content. The 32 by 32 grid
 * is stored as a 1024-bit mask in 16 longs, in row-major bit order. addArea sets bits, isFull
 * tells whether every cell is set, and contains tests a tile against a finished mask.
 */
package net.syralia.roadweaver.map.atlas;

public final class AtlasCoverage {
    private static final int TILES = 32;
    static final int SIZE = TILES * 64;
    public static final int WORDS = TILES * TILES / 64;
    public record Key(int x, int z) {
        public Key {
            if (Math.abs((long) x * SIZE) > 30002048L
                    || Math.abs((long) z * SIZE) > 30002048L) throw new IllegalArgumentException("Invalid atlas coverage region");
        }
        int minX() { return x * SIZE; }
        int minZ() { return z * SIZE; }
        public static Key at(AtlasTile.Key tile) { return new Key(Math.floorDiv(tile.minX(), SIZE), Math.floorDiv(tile.minZ(), SIZE)); }
    }
    /**
     * Tests step rows of step bits, starting at the tile's cell wrapped into the grid. A FOUR tile
     * at cell (2, 5) tests bits 162 to 165, in word 2 from shift 34, and then the same columns in
     * the next three rows.
     */
    public static boolean contains(long[] coverage, AtlasTile.Key tile) {
        int span = tile.lod().step(), x = Math.floorDiv(tile.minX(), 64) & TILES - 1;
        int z = Math.floorDiv(tile.minZ(), 64) & TILES - 1;
        long group = (1L << span) - 1L;
        for (int row = z; row < z + span; ++row) {
            int bit = row * TILES + x;
            if ((coverage[bit / 64] & group << bit % 64) != 0L) return true;
        }
        return false;
    }
    final Key key;
    final long[] mask = new long[WORDS];
    AtlasCoverage(Key key) { this.key = key; }
    void addArea(int minX, int minZ, int maxX, int maxZ) {
        // Block bounds become cell bounds clamped to the grid, so an area wholly outside the
        // region leaves the loop empty.
        int x0 = Math.max(0, Math.floorDiv(minX - key.minX(), 64));
        int z0 = Math.max(0, Math.floorDiv(minZ - key.minZ(), 64));
        int x1 = Math.min(TILES - 1, Math.floorDiv(maxX - key.minX(), 64));
        int z1 = Math.min(TILES - 1, Math.floorDiv(maxZ - key.minZ(), 64));
        for (int z = z0; z <= z1; ++z) for (int x = x0; x <= x1; ++x) {
            int index = x + z * TILES;
            mask[index / 64] |= 1L << index % 64;
        }
    }
    boolean isFull() { for (long word : mask) if (word != -1L) return false; return true; }
}
