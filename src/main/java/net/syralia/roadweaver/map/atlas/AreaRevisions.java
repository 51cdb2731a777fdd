/*
 * Gives chunk areas increasing revision numbers, so cached atlas data can tell whether anything
 * under it has changed. A change stamps every chunk in a rectangle with one new number, and a read
 * returns the highest stamp over an area. At most 8192 chunks are kept, ordered by last change.
 * When chunks are dropped, the baseline rises to the newest dropped stamp, so a read never reports
 * less than a chunk's real stamp.
 */
package net.syralia.roadweaver.map.atlas;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;

import net.minecraft.world.level.ChunkPos;

/** 按 chunk 区域记录图集失效代次；LRU 裁剪只上推下限，不伪造每个已遗忘 chunk 的版本。 */
final class AreaRevisions {
    private static final int MAX_ENTRIES = 8192;
    private final Long2LongLinkedOpenHashMap revisions = new Long2LongLinkedOpenHashMap();
    private long sequence;
    private long baseline;

    synchronized void change(int x, int z) {
        change(x, z, x, z);
    }

    synchronized void change(int minX, int minZ, int maxX, int maxZ) {
        // The whole rectangle shares one number. Moving each key to the end keeps the map ordered
        // oldest-first, which the trim loop relies on.
        long revision = ++sequence;
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                revisions.putAndMoveToLast(ChunkPos.pack(x, z), revision);
            }
        }
        while (revisions.size() > MAX_ENTRIES) {
            baseline = revisions.removeFirstLong();
        }
    }

    synchronized long at(int minX, int minZ, int maxX, int maxZ) {
        long revision = baseline;
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                revision = Math.max(revision, revisions.get(ChunkPos.pack(x, z)));
            }
        }
        return revision;
    }

    /**
     * Bit i of mask selects the chunk at column i % width and row i / width from the corner; with
     * width 8, bit 10 is chunk (minX + 2, minZ + 1). An empty mask returns 0, not the baseline.
     */
    synchronized long atMask(long mask, int minX, int minZ, int width) {
        long revision = mask == 0L ? 0L : baseline;
        for (; mask != 0L; mask &= mask - 1L) {
            int offset = Long.numberOfTrailingZeros(mask);
            long key = ChunkPos.pack(minX + offset % width, minZ + offset / width);
            revision = Math.max(revision, revisions.get(key));
        }
        return revision;
    }

    /**
     * Raising the baseline above every number handed out makes every area read newer than anything
     * stamped before.
     */
    synchronized void invalidate() {
        revisions.clear();
        baseline = ++sequence;
    }
}
