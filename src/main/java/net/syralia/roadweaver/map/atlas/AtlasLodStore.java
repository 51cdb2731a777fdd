/*
 * Keeps low-resolution surface samples for each explored chunk and stores them in binary page
 * files, one file per 32x32 chunk region, for the coarse zoom levels of the atlas. Live chunk
 * captures and snapshot backfills go into a pending map guarded by the instance monitor. flush
 * hands them as one batch to a single writer thread, which groups them by region and merges them
 * into pages. fill reads pages through a size-bounded cache shared by all stores to paint tile
 * cells, and it starts a background migration that imports legacy per-chunk surface files into
 * pages not yet marked migrated. Writes from both threads are merged under a lock taken per page
 * path, and each write that changes a page publishes that region.
 */
package net.syralia.roadweaver.map.atlas;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.syralia.roadweaver.util.FileStorageIO;
import net.syralia.roadweaver.util.StripedLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 持久化大范围缩放层级使用的低分辨率地表数据。 */
final class AtlasLodStore {
    private static final Logger LOG = LoggerFactory.getLogger("roadweaver");

    /** 每页保存 32x32 个区块，每个区块 21 个采样点。 */
    private static final int MAGIC = 0x52574C31;
    /**
     * A page spans 32x32 chunks, which is 512x512 blocks, so region coordinates are chunk
     * coordinates shifted right by 5 or block coordinates shifted right by 9.
     */
    private static final int PAGE_SIZE = 32;
    private static final int CHUNKS_PER_PAGE = PAGE_SIZE * PAGE_SIZE;

    /**
     * Slots 0 to 15 hold a 4x4 grid of 4-block cells indexed x + z*4, slots 16 to 19 a 2x2 grid of
     * 8-block cells, and slot 20 the whole chunk.
     */
    private static final int SAMPLES = 21;
    /**
     * offer and backfill refuse new keys once this many are queued, though offer may still replace
     * a key that is already queued.
     */
    private static final int PENDING_LIMIT = 256;
    /**
     * Bounds both the migration executor's queue and the number of regions view will track in
     * migrating.
     */
    private static final int MAX_MIGRATIONS = 24;
    /**
     * After this many legacy chunks, migrate writes an intermediate save so that the updates map
     * stays small.
     */
    private static final int MIGRATION_BATCH = 64;

    /**
     * Creates at most one thread on demand and uses an unbounded queue, so the batches handed over
     * by flush run one at a time in the order they were submitted.
     */
    private static final ThreadPoolExecutor WRITES = new ThreadPoolExecutor(
            0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            Thread.ofPlatform().name("RW-Atlas-Lod-Writer").factory());
    /**
     * With the queue full, execute throws RejectedExecutionException, and view catches it.
     */
    private static final ThreadPoolExecutor MIGRATIONS = new ThreadPoolExecutor(
            0, 1, 1L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_MIGRATIONS),
            Thread.ofPlatform().daemon().name("RW-Atlas-Lod-Migrate").factory());
    /**
     * Keyed by the full page path and shared by every store; entries are weighed by Page.bytes
     * against a 24 MiB cap.
     */
    private static final Cache<Path, Page> PAGES = CacheBuilder.newBuilder()
            .maximumWeight(24L * 1024 * 1024)
            .weigher((Path ignored, Page value) -> value.bytes())
            .build();
    /**
     * Returned for missing, unreadable or unexplored pages; save clones its chunk array before
     * writing into it, so this shared instance keeps every slot null.
     */
    private static final Page EMPTY = new Page(new long[CHUNKS_PER_PAGE][], false, 0);

    /**
     * Already resolved to the lod subdirectory, and sameRoot compares against this resolved path.
     */
    private final Path root;
    private final AtlasWorld world;
    private final AreaRevisions revisions = new AreaRevisions();
    /**
     * Maps a packed chunk key to its latest capture. Insertion order means a replaced capture
     * keeps its original place in the batch.
     */
    private final Map<Long, Capture> pending = new LinkedHashMap<>();
    private final Set<Region> migrating = ConcurrentHashMap.newKeySet();
    /**
     * True while a batch given to WRITES has not finished; until close, flush uses it to keep only
     * one batch in flight.
     */
    private boolean writing;
    /**
     * Volatile because migrate, view and read paths on other threads check it without holding the
     * monitor.
     */
    private volatile boolean closed;

    AtlasLodStore(AtlasWorld world, Path root) {
        this.world = world;
        this.root = root.resolve("lod");
    }

    /** 采样按稀疏顺序存放的 4/8/16 区块地表，用于保存 LOD 数据。 */
    static long[] capture(LevelChunk chunk) {
        // Returns null until both heightmaps are primed, so callers must handle a missing capture.
        if (!chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)
                || !chunk.hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR)) return null;
        var pos = new BlockPos.MutableBlockPos();
        var data = new long[SAMPLES];
        int baseX = chunk.getPos().x() << 4;
        int baseZ = chunk.getPos().z() << 4;
        for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
            // Takes the centre of each 4x4 block cell, at local coordinates 2, 6, 10 and 14.
            int localX = 2 + x * 4, localZ = 2 + z * 4;
            int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
            pos.set(baseX + localX, top, baseZ + localZ);
            BlockState state = chunk.getBlockState(pos);
            // Over a fluid the floor comes from the ocean-floor heightmap; otherwise floor equals
            // top, so a floor below top marks fluid depth.
            boolean water = !state.getFluidState().isEmpty();
            int floor = water
                    ? chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, localX, localZ) + 1
                    : top + 1;
            int color = 0xFF000000 | state.getMapColor(EmptyBlockGetter.INSTANCE, pos).col;
            data[x + z * 4] = pack(floor, top + 1, color);
        }
        summarize(data);
        return data;
    }

    static long[] fromSnapshot(SurfaceSnapshot snapshot) {
        var data = new long[SAMPLES];
        for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
            // Maps the same cell centres into 16x16 snapshot arrays; for example x=1, z=2 gives 6
            // + 10*16 = 166.
            int index = 2 + x * 4 + (2 + z * 4) * 16;
            data[x + z * 4] = pack(snapshot.floor[index], snapshot.top[index], snapshot.colors[index]);
        }
        summarize(data);
        return data;
    }

    private static void summarize(long[] data) {
        for (int z = 0; z < 2; z++) for (int x = 0; x < 2; x++) {
            // For example x=1, z=1 gives base 10, so slots 10, 11, 14 and 15 are averaged into
            // slot 19.
            int base = x * 2 + z * 8;
            data[16 + x + z * 2] = average(data, base, 4);
        }
        // Slots 16 to 19 form a 2x2 block, so a stride of 2 averages all four into the whole-chunk
        // sample.
        data[20] = average(data, 16, 2);
    }

    /** 将相邻四个 LOD 采样缩减为一个，颜色每通道去掉低两位后求平均，避免通道间进位。 */
    private static long average(long[] data, int i, int stride) {
        long a = data[i], b = data[i + 1], c = data[i + stride], d = data[i + stride + 1];
        // floorDiv rounds negative sums down: a sum of -5 gives -2, not -1.
        int floor = Math.floorDiv(floor(a) + floor(b) + floor(c) + floor(d), 4);
        int top = Math.floorDiv(top(a) + top(b) + top(c) + top(d), 4);
        // Each masked channel equals 4*(v>>2), and four values of v>>2 sum to at most 252, so no
        // channel carries into the next; the shift leaves that sum per channel, for example four
        // 255s give 252.
        int rgb = ((color(a) & 0x00FCFCFC) + (color(b) & 0x00FCFCFC)
                + (color(c) & 0x00FCFCFC) + (color(d) & 0x00FCFCFC)) >>> 2;
        return pack(floor, top, 0xFF000000 | rgb);
    }

    private static long pack(int floor, int top, int color) {
        // Colour fills the high 32 bits, top fills bits 16 to 31 and floor fills bits 0 to 15;
        // heights are cut to 16 bits and read back as signed shorts, so only -32768 to 32767
        // survive.
        return ((long) color << 32) | ((long) (top & 0xFFFF) << 16) | (floor & 0xFFFFL);
    }

    private static short floor(long value) { return (short) value; }
    private static short top(long value) { return (short) (value >>> 16); }
    private static int color(long value) { return (int) (value >>> 32); }
    /** 区块在 32x32 页内的索引。 */
    private static int chunkIndex(int chunkX, int chunkZ) {
        // Masking wraps negatives correctly: chunk -1 lands in column 31 of region -1.
        return (chunkX & 31) + (chunkZ & 31) * PAGE_SIZE;
    }

    /** 返回方块坐标在对应 LOD 采样数组中的槽位。 */
    static int sampleIndex(int x, int z, AtlasLod lod) {
        return switch (lod) {
            // Negative coordinates work through masking, for example x=-3 gives 13 >> 2 = column
            // 3.
            case FOUR -> ((x & 15) >> 2) + ((z & 15) >> 2) * 4;
            case EIGHT -> 16 + ((x & 15) >> 3) + ((z & 15) >> 3) * 2;
            case SIXTEEN -> 20;
            default -> throw new IllegalArgumentException("粗地表不包含全精度数据");
        };
    }

    synchronized boolean hasQueueSpace() {
        return !closed && pending.size() < PENDING_LIMIT;
    }

    synchronized boolean canOffer(long key) {
        // An already queued key may be replaced even when the queue is at its limit.
        return !closed && (pending.size() < PENDING_LIMIT || pending.containsKey(key));
    }

    synchronized boolean offer(ChunkPos pos, long[] data) {
        long key = pos.pack();
        if (!canOffer(key)) return false;
        // Non-fallback captures may overwrite stored data when the page is saved.
        pending.put(key, new Capture(data, false));
        return true;
    }

    /** 只查询缓存，不在锁内等待磁盘 I/O；新捕获优先于快照回填。 */
    synchronized void backfill(ChunkPos pos, SurfaceSnapshot snapshot) {
        // A queued key means a fresher live capture exists, so the snapshot is dropped.
        if (pending.size() >= PENDING_LIMIT || pending.containsKey(pos.pack())) return;
        var region = Region.atChunk(pos.x(), pos.z());
        // Because only the cache is consulted, an uncached page still gets the snapshot queued;
        // save then ignores it if the chunk is already stored, since it is a fallback.
        var page = PAGES.getIfPresent(path(region));
        if (page == null || page.chunks[chunkIndex(pos.x(), pos.z())] == null) {
            pending.put(pos.pack(), new Capture(fromSnapshot(snapshot), true));
            // After close, nothing else will call flush, so the snapshot is dispatched right away.
            if (closed) flush();
        }
    }

    synchronized void flush() {
        // Before close this returns while a batch is in flight, leaving entries for a later call;
        // after close every call dispatches, and the single writer runs the batches in order.
        if (writing && !closed || pending.isEmpty()) return;
        writing = true;
        // Copying and then clearing lets offers made during the write collect into the next batch.
        var batch = new LinkedHashMap<>(pending);
        pending.clear();
        WRITES.execute(() -> saveBatch(batch));
    }

    private void saveBatch(Map<Long, Capture> batch) {
        var pages = new LinkedHashMap<Region, Map<Integer, Capture>>();
        batch.forEach((packed, data) -> {
            int x = ChunkPos.getX(packed), z = ChunkPos.getZ(packed);
            pages.computeIfAbsent(Region.atChunk(x, z), ignored -> new HashMap<>())
                    .put(chunkIndex(x, z), data);
        });
        try {
            // Each region is merged into its own page file without changing its migration flag.
            for (var page : pages.entrySet()) save(page.getKey(), page.getValue(), false);
        } finally {
            // Runs even if save throws, so writing is always reset; after close it also writes
            // entries queued while this batch ran.
            synchronized (this) {
                writing = false;
                if (closed) flush();
            }
        }
    }

    synchronized void close() {
        // Setting closed first makes flush dispatch regardless of a batch in flight.
        closed = true;
        flush();
    }

    long revision(AtlasTile.Key key) {
        int step = key.lod().step();
        // The region range is widened by one step on each side to match the extra ring fill draws;
        // for minX 0, span 1024 and step 16 it covers regions -1 to 2.
        return revisions.at((key.minX() - step) >> 9, (key.minZ() - step) >> 9,
                (key.minX() + key.span() + step - 1) >> 9, (key.minZ() + key.span() + step - 1) >> 9);
    }

    void changed(int regionX, int regionZ) { revisions.change(regionX, regionZ); }

    void fill(AtlasTile tile, UUID playerId) {
        var key = tile.key;
        int step = key.lod().step();
        // Each cell samples the centre of its step, at min + step/2 + x*step.
        int startX = key.minX() + step / 2, startZ = key.minZ() + step / 2;
        var views = new HashMap<Region, View>();
        View view = null;

        // 绘制多一圈格子，让边缘高度采样不必跨越瓦片请求。
        for (int z = -1; z <= 64; z++) {
            int worldZ = startZ + z * step, chunkZ = worldZ >> 4;
            for (int x = -1; x <= 64; x++) {
                int worldX = startX + x * step, chunkX = worldX >> 4;
                // The last view is reused while consecutive cells stay in the same region, which
                // avoids a map lookup per cell.
                if (view == null || view.region.x != chunkX >> 5 || view.region.z != chunkZ >> 5) {
                    view = views.computeIfAbsent(Region.atChunk(chunkX, chunkZ), region -> view(playerId, region));
                }
                int chunkIndex = chunkIndex(chunkX, chunkZ);
                // Cells in chunks the player has not explored stay untouched.
                if (!view.allowed.get(chunkIndex)) continue;
                long[] columns = view.page.chunks[chunkIndex];
                if (columns == null) {
                    // 页尚未迁移或区块仍被观察时，标记瓦片等待地表数据。
                    tile.awaitingSurface |= !view.page.migrated || world.isObserved(chunkX, chunkZ);
                    continue;
                }
                long value = columns[sampleIndex(worldX, worldZ, key.lod())];
                tile.set(AtlasTile.index(x, z), floor(value), top(value), color(value), 3, step);
            }
        }
    }

    private View view(UUID playerId, Region region) {
        BitSet allowed = world.exploration.regionMask(playerId, region.x, region.z);
        if (allowed.isEmpty()) return new View(region, EMPTY, allowed);
        Page page = page(region);
        // Migration is only started for unmigrated pages; the size check bounds the number of
        // tasks, and add keeps two tasks from starting for one region.
        if (!page.migrated && !closed && migrating.size() < MAX_MIGRATIONS
                && migrating.add(region)) {
            try {
                MIGRATIONS.execute(() -> migrate(region, allowed));
            } catch (RejectedExecutionException ignored) {
                // Removing the region lets a later fill retry the migration.
                migrating.remove(region);
            }
        }
        return new View(region, page, allowed);
    }

    private void migrate(Region region, BitSet priorityAllowed) {
        try {
            if (closed) return;
            // A snapshot taken at the start; readLegacy skips chunks it already holds, and save's
            // fallback rule keeps captures written meanwhile from being overwritten.
            Page existing = page(region);
            var updates = new HashMap<Integer, Capture>();
            int firstX = region.x << 5, firstZ = region.z << 5;
            var directory = world.surfacePath(firstX, firstZ).getParent();
            if (Files.isDirectory(directory)) {
                // 先迁移玩家已探索的区块，再迁移目录中其余的旧文件。
                for (int index = priorityAllowed.nextSetBit(0); index >= 0 && !closed;
                        index = priorityAllowed.nextSetBit(index + 1)) {
                    readLegacy(region, existing, updates, firstX, firstZ, index);
                }
                // Explored chunks are saved before the slower directory scan, so they appear
                // first.
                if (!updates.isEmpty() && !closed) {
                    save(region, updates, false);
                    updates.clear();
                }

                try (var files = Files.newDirectoryStream(directory, "*.rws")) {
                    for (Path file : files) {
                        if (closed) return;
                        int index = surfaceIndex(file.getFileName().toString());
                        // Indices handled in the priority pass are skipped.
                        if (index >= 0 && !priorityAllowed.get(index)) {
                            readLegacy(region, existing, updates, firstX, firstZ, index);
                        }
                    }
                }
            }
            // Marks the page migrated even with no updates or no legacy directory; returning early
            // on close leaves it unmigrated, so a later fill starts migration again.
            if (!closed) save(region, updates, true);
        } catch (IOException failure) {
            // A failed directory listing is only logged, and the page stays unmigrated.
            LOG.debug("回填地图粗地表页失败 {}", path(region), failure);
        } finally {
            // Always releases the region, so it can be scheduled again.
            migrating.remove(region);
        }
    }

    private void readLegacy(Region region, Page existing, Map<Integer, Capture> updates,
                            int firstX, int firstZ, int index) {
        if (existing.chunks[index] != null) return;
        // Decodes the in-page index to chunk coordinates; for example 37 gives firstX + 5 and
        // firstZ + 1.
        var snapshot = world.readExploredSurface(firstX + index % PAGE_SIZE,
                firstZ + index / PAGE_SIZE, false);
        if (snapshot == null) return;
        updates.put(index, new Capture(fromSnapshot(snapshot), true));
        if (updates.size() >= MIGRATION_BATCH) {
            save(region, updates, false);
            updates.clear();
        }
    }

    private static int surfaceIndex(String name) {
        try {
            // The glob guarantees a ".rws" suffix, so "37.rws" parses to 37; out-of-range or
            // non-numeric names give -1.
            int value = Integer.parseInt(name.substring(0, name.length() - 4));
            return value >= 0 && value < CHUNKS_PER_PAGE ? value : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private Page page(Region region) {
        Path path = path(region);
        // The fast path takes no lock.
        Page cached = PAGES.getIfPresent(path);
        if (cached != null) return cached;
        synchronized (StripedLocks.lockForPath(path)) {
            // A missing or bad file caches EMPTY under its path, and later calls return it until a
            // save replaces it.
            return PAGES.asMap().computeIfAbsent(path, ignored -> read(path, region));
        }
    }

    private static Page read(Path path, Region region) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            if (in.readInt() != MAGIC || in.readInt() != region.x || in.readInt() != region.z) {
                throw new IOException("无效粗地表页");
            }
            boolean migrated = in.readBoolean();
            int count = AtlasTile.count(in, CHUNKS_PER_PAGE);
            var chunks = new long[CHUNKS_PER_PAGE][];
            for (int loaded = 0; loaded < count; loaded++) {
                int index = in.readUnsignedShort();
                // An out-of-range or repeated index rejects the whole page.
                if (index >= chunks.length || chunks[index] != null) {
                    throw new IOException("无效粗地表区块索引");
                }
                var data = new long[SAMPLES];
                for (int sample = 0; sample < data.length; sample++) {
                    data[sample] = in.readLong();
                }
                chunks[index] = data;
            }
            // Trailing bytes also reject the page.
            if (in.read() != -1) throw new IOException("粗地表页包含多余数据");
            return new Page(chunks, migrated, count);
        } catch (NoSuchFileException ignored) {
            // A missing file is normal for a region never saved, so nothing is logged.
            return EMPTY;
        } catch (IOException failure) {
            LOG.debug("读取地图粗地表页失败 {}", path, failure);
            // A corrupt page reads as empty, and the next save of that region replaces it.
            return EMPTY;
        }
    }

    private void save(Region region, Map<Integer, Capture> updates, boolean completeMigration) {
        Path path = path(region);
        // The same lock page uses when loading; Java monitors are reentrant, so the page call
        // inside works, and the writer and migration threads merge into one path one at a time.
        synchronized (StripedLocks.lockForPath(path)) {
            Page existing = page(region);
            // A shallow clone, which is enough because rows are replaced and never modified in
            // place.
            long[][] chunks = existing.chunks.clone();
            int count = existing.count;
            for (var entry : updates.entrySet()) {
                int index = entry.getKey();
                // A new slot is counted; an occupied slot is kept when the update is a fallback or
                // holds equal data.
                if (chunks[index] == null) count++;
                else if (entry.getValue().fallback
                        || Arrays.equals(chunks[index], entry.getValue().columns)) continue;
                chunks[index] = entry.getValue().columns;
            }
            // Skips the write when nothing changed; Arrays.equals on long[][] compares row
            // references, which works because changed rows are always new arrays.
            if (count == existing.count && (!completeMigration || existing.migrated)
                    && Arrays.equals(chunks, existing.chunks)) return;
            // Once set, the migrated flag stays set.
            Page page = new Page(chunks, completeMigration || existing.migrated, count);
            try {
                FileStorageIO.writeBytesAtomic(path, encode(region, page));
            } catch (IOException failure) {
                LOG.debug("保存地图粗地表页失败 {}", path, failure);
                return;
            }
            // The cache is updated only after the file was written, and then the region is
            // published.
            PAGES.put(path, page);
            AtlasWorld.publishCoarse(root, region.x, region.z);
        }
    }

    boolean sameRoot(Path path) {
        return root.equals(path);
    }

    private static byte[] encode(Region region, Page page) throws IOException {
        // Presizes for the 17 header bytes (three ints, a boolean and an int) plus 170 bytes per
        // chunk for its short index and 21 longs.
        var output = new ByteArrayOutputStream(17 + page.count * (2 + SAMPLES * Long.BYTES));
        try (DataOutputStream stream = new DataOutputStream(output)) {
            stream.writeInt(MAGIC);
            stream.writeInt(region.x);
            stream.writeInt(region.z);
            stream.writeBoolean(page.migrated);
            stream.writeInt(page.count);
            // Rows are written in ascending index order; read expects exactly count of them
            // followed by end of file.
            for (int index = 0; index < page.chunks.length; index++) {
                long[] data = page.chunks[index];
                if (data == null) continue;
                stream.writeShort(index);
                for (long value : data) stream.writeLong(value);
            }
        }
        return output.toByteArray();
    }

    private Path path(Region region) {
        return root.resolve(region.x + "." + region.z + ".rwl");
    }

    private record Region(int x, int z) {
        static Region atChunk(int chunkX, int chunkZ) {
            // An arithmetic shift floors negatives, so chunk -1 falls in region -1.
            return new Region(chunkX >> 5, chunkZ >> 5);
        }
    }

    /**
     * fallback marks snapshot-derived data, which only fills empty slots and never replaces a
     * stored chunk.
     */
    private record Capture(long[] columns, boolean fallback) {}

    private record Page(long[][] chunks, boolean migrated, int count) {
        /**
         * The cache weight grows with count; EMPTY weighs 8208.
         */
        int bytes() { return 16 + chunks.length * 8 + count * 184; }
    }

    private record View(Region region, Page page, BitSet allowed) {}
}
