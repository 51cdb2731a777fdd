/*
 * Tracks which chunks each player has discovered, as 32x32-chunk bitmaps kept one file per region
 * under root/<player>/<x>.<z>.bits. record only sets bits in the pending map and bumps the
 * player's revision. The readers permits, mask, regionMask and addCoverage see the union of stored
 * bits and pending bits. flush snapshots pending, then saves each region outside the instance lock
 * and removes from pending only the bits it wrote. The instance monitor guards cached, pending,
 * revisions and sequence, and the writer monitor keeps flushes from overlapping.
 */
package net.syralia.roadweaver.map.atlas;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.syralia.roadweaver.util.FileStorageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Durable, bounded spatial index of discovered chunks, stored in independent 32x32 bitmaps. */
final class ExplorationIndex {
    private static final Logger LOG = LoggerFactory.getLogger("roadweaver");
    private static final int MASK_BYTES = 32 * 32 / Byte.SIZE;

    private final Path root;

    record Region(UUID player, int x, int z) {
        /**
         * The arithmetic shift floors toward negative infinity, so chunk -1 falls in region -1 at
         * local column -1 & 31 = 31, not in region 0.
         */
        static Region at(UUID player, int cx, int cz) {
            return new Region(player, cx >> 5, cz >> 5);
        }
    }

    /**
     * An access-ordered LRU of decoded region bitmaps, capped at 2048 by cache(). Readers receive
     * the cached instance itself.
     */
    private final Map<Region, BitSet> cached = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Holds discoveries not yet written to disk; save() shrinks each entry as its bits are
     * persisted.
     */
    private final Map<Region, BitSet> pending = new HashMap<>();
    /**
     * Holds each player's latest change stamp in an access-ordered map; above 2048 entries the
     * least recently used player is dropped.
     */
    private final Map<UUID, Long> revisions = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Lists regions whose file recently failed to read. For ten seconds these read as empty in
     * merged() and as undiscovered in permits(), without retrying the disk.
     */
    private final Cache<Region, Boolean> unreadable = CacheBuilder.newBuilder()
        .maximumSize(2048)
        .expireAfterWrite(10, TimeUnit.SECONDS)
        .build();
    private final Object writer = new Object();
    /**
     * One counter serves every player, so a stamp is never reissued, even after a player is
     * evicted.
     */
    private long sequence;

    ExplorationIndex(Path root) {
        this.root = root;
    }

    synchronized void record(UUID player, int cx, int cz) {
        Region region = Region.at(player, cx, cz);
        // Gives the row-major index inside the region; chunk (33, 2) gives 1 + 2*32 = 65.
        int bit = (cx & 31) + (cz & 31) * 32;
        BitSet known = cached.get(region);
        // Bits that are already persisted skip pending and leave the revision unchanged.
        if (known != null && known.get(bit)) {
            return;
        }
        BitSet fresh = pending.computeIfAbsent(region, ignored -> new BitSet(32 * 32));
        if (!fresh.get(bit)) {
            fresh.set(bit);
            revisions.put(player, ++sequence);
            if (revisions.size() > 2048) {
                revisions.remove(revisions.keySet().iterator().next());
            }
        }
    }

    synchronized long revision(UUID player) {
        // An unknown or evicted player receives a fresh stamp that differs from every earlier one,
        // so a caller holding an old value sees a change.
        long revision = revisions.computeIfAbsent(player, ignored -> ++sequence);
        if (revisions.size() > 2048) {
            revisions.remove(revisions.keySet().iterator().next());
        }
        return revision;
    }

    /** Returns whether this player has discovered the chunk. Corrupt storage fails closed. */
    boolean permits(UUID player, int cx, int cz) throws IOException {
        Region region = Region.at(player, cx, cz);
        int bit = (cx & 31) + (cz & 31) * 32;
        synchronized (this) {
            BitSet fresh = pending.get(region);
            if (fresh != null && fresh.get(bit)) {
                return true;
            }
        }
        // A region that failed recently is denied without touching disk; only the first failure
        // propagates the exception.
        if (unreadable.getIfPresent(region) != null) {
            return false;
        }
        try {
            return load(region).get(bit);
        } catch (IOException invalid) {
            unreadable.put(region, Boolean.TRUE);
            throw invalid;
        }
    }

    /** Decodes only the overlapping 32x32 discovery regions for one square chunk mask. */
    long mask(UUID player, int minX, int minZ, int width) {
        // Chunk (x, z) maps to result bit (x - minX) + (z - minZ) * width, so a width of 8 fills
        // all 64 bits.
        long mask = 0L;
        int maxX = minX + width - 1;
        int maxZ = minZ + width - 1;
        // Visits each overlapped region; with minX 28 and width 8 the chunks run 28..35, which
        // spans regions 0 and 1.
        for (int rz = minZ >> 5; rz <= maxZ >> 5; rz++) {
            for (int rx = minX >> 5; rx <= maxX >> 5; rx++) {
                BitSet bits = merged(new Region(player, rx, rz));
                int originX = rx << 5, originZ = rz << 5;
                for (int z = Math.max(minZ, originZ); z <= Math.min(maxZ, originZ + 31); z++) {
                    for (int x = Math.max(minX, originX); x <= Math.min(maxX, originX + 31); x++) {
                        if (bits.get((x & 31) + (z & 31) * 32)) {
                            mask |= 1L << (x - minX + (z - minZ) * width);
                        }
                    }
                }
            }
        }
        return mask;
    }

    /** The complete discovery overlay for one 32x32 map region. */
    BitSet regionMask(UUID player, int x, int z) {
        return merged(new Region(player, x, z));
    }

    private BitSet merged(Region region) {
        BitSet stored;
        try {
            // An unreadable region contributes no bits instead of failing the caller.
            stored = unreadable.getIfPresent(region) == null ? load(region) : new BitSet(32 * 32);
        } catch (IOException invalid) {
            unreadable.put(region, Boolean.TRUE);
            stored = new BitSet(32 * 32);
        }
        synchronized (this) {
            // The cached entry wins because save() may have replaced it with a newer union after
            // the load above.
            BitSet bits = cached.getOrDefault(region, stored);
            BitSet fresh = pending.get(region);
            if (fresh == null) {
                // Without pending bits the shared instance is returned as is; otherwise a clone
                // takes the union, so the cache is left unchanged.
                return bits;
            }
            BitSet union = (BitSet) bits.clone();
            union.or(fresh);
            return union;
        }
    }

    /** Adds discovered chunks by iterating stored bits. */
    void addCoverage(UUID player, AtlasCoverage coverage) {
        // A region spans 32 chunks of 16 blocks, which is 512 blocks, so shifting the block
        // coordinate by 9 gives the region index. The loops then cover 4x4 regions.
        int firstX = coverage.key.minX() >> 9;
        int firstZ = coverage.key.minZ() >> 9;
        int count = 4;
        for (int rz = firstZ; rz < firstZ + count; rz++) {
            for (int rx = firstX; rx < firstX + count; rx++) {
                BitSet bits = merged(new Region(player, rx, rz));
                for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                    // Bit i maps to the chunk's minimum block corner. For i = 65 in region (0, 0)
                    // that is x = 16, z = 32, which is added as a one-point area.
                    int x = (rx << 9) + ((i & 31) << 4);
                    int z = (rz << 9) + ((i >> 5) << 4);
                    coverage.addArea(x, z, x, z);
                }
            }
        }
    }

    void flush() {
        // Only one flush runs at a time, so each region in the batch still has its pending entry
        // when save() subtracts from it.
        synchronized (writer) {
            Map<Region, BitSet> batch = new HashMap<>();
            synchronized (this) {
                pending.forEach((r, bits) -> batch.put(r, (BitSet) bits.clone()));
            }
            for (Map.Entry<Region, BitSet> entry : batch.entrySet()) {
                try {
                    save(entry.getKey(), entry.getValue());
                } catch (IOException failure) {
                    // A failed region keeps its pending bits, and the next flush retries it.
                    LOG.warn("保存地图探索记录失败 {}", path(entry.getKey()), failure);
                }
            }
        }
    }

    private void save(Region region, BitSet updates) throws IOException {
        Path path = path(region);
        BitSet union;
        try {
            union = (BitSet) load(region).clone();
        } catch (InvalidMask invalid) {
            // Quarantine the damaged file and replace it with this batch's discoveries; lost
            // historical bits stay hidden until rediscovered.
            FileStorageIO.quarantineCorrupt(path, LOG, "地图探索记录损坏，已隔离");
            // If quarantine left the file in place, the save is abandoned and the exception
            // propagates, so flush logs it and the bits stay pending.
            if (!Files.notExists(path)) {
                throw invalid;
            }
            union = new BitSet(32 * 32);
        }
        union.or(updates);
        FileStorageIO.writeBytesAtomic(path, union.toByteArray());
        // A successful write lifts any earlier read failure for this region.
        unreadable.invalidate(region);
        synchronized (this) {
            cache(region, union);
            BitSet remaining = pending.get(region);
            // Removes only the bits now on disk; bits recorded during the write stay pending.
            remaining.andNot(union);
            if (remaining.isEmpty()) pending.remove(region);
        }
    }

    private BitSet load(Region region) throws IOException {
        synchronized (this) {
            BitSet bits = cached.get(region);
            if (bits != null) {
                return bits;
            }
        }
        BitSet bits;
        try (InputStream input = Files.newInputStream(path(region))) {
            // Reading one byte past 32*32/8 = 128 detects an oversized file without reading all of
            // it. Shorter files are valid because toByteArray drops trailing zero bytes.
            byte[] data = input.readNBytes(MASK_BYTES + 1);
            if (data.length > MASK_BYTES) throw new InvalidMask();
            bits = BitSet.valueOf(data);
        } catch (NoSuchFileException absent) {
            // A missing file means nothing has been discovered there yet, and it is cached like
            // any other region.
            bits = new BitSet(32 * 32);
        }
        synchronized (this) {
            BitSet current = cached.get(region);
            // Another thread may have loaded or saved this region meanwhile. Returning its
            // instance keeps one shared bitmap per region.
            if (current != null) {
                return current;
            }
            cache(region, bits);
            return bits;
        }
    }

    private void cache(Region region, BitSet bits) {
        cached.put(region, bits);
        if (cached.size() > 2048) cached.remove(cached.keySet().iterator().next());
    }

    private Path path(Region region) {
        return root.resolve(region.player.toString()).resolve(region.x + "." + region.z + ".bits");
    }

    /** Marks a stored mask file that is larger than a 32x32 bitmap. */
    private static final class InvalidMask extends IOException {}
}
