package net.syralia.roadweaver.map.atlas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.syralia.roadweaver.persistence.api.RoadChangeListener;
import net.syralia.roadweaver.persistence.api.RoadChangeNotifier;
import net.syralia.roadweaver.runtime.ThreadPoolManager;
import net.syralia.roadweaver.util.FileStorageIO;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overworld's atlas: which chunks each player explored, their captured surfaces, the LOD
 * store, the terrain samples, and the revisions that tell clients when a tile changed. Chunks sent
 * to a player are recorded and their surface captured; changed chunks are captured again on a
 * later tick; unloading chunks leave their LOD summary.
 */
public final class AtlasWorld {
    private static final Logger LOG = LoggerFactory.getLogger("roadweaver");
    /** Changed chunks captured again per tick. */
    private static final int RECAPTURES_PER_TICK = 8;
    private static final int FLUSH_TICKS = 100;
    private static final Map<ServerLevel, AtlasWorld> WORLDS = new ConcurrentHashMap<>();

    static {
        RoadChangeNotifier.addListener(new RoadChangeListener() {
            @Override
            public void onChunksChanged(ServerLevel level, Collection<Long> changedCenters) {
                AtlasWorld world = find(level);
                // Keys are chunk X high, Z low; road revisions count 64-block cells.
                if (world != null) for (long key : changedCenters) world.roadRevisions.change((int) (key >> 32) >> 2, (int) key >> 2);
            }

            @Override
            public void onPlansInvalidated(ServerLevel level) {
                AtlasWorld world = find(level);
                if (world != null) world.roadRevisions.invalidate();
            }

            @Override
            public void onLevelCleared(ServerLevel level) {
                onPlansInvalidated(level);
            }

            @Override
            public void onAllCleared() {
                WORLDS.values().forEach(world -> world.roadRevisions.invalidate());
            }
        });
    }

    final SampleCatalog samples;
    final ExplorationIndex exploration;
    final AtlasLodStore lod;
    final AreaRevisions roadRevisions = new AreaRevisions();
    final AtlasRequests.Versions versions = new AtlasRequests.Versions();
    final Map<ServerPlayer, Integer> pendingTeleports = new IdentityHashMap<>();
    private final AreaRevisions surfaceRevisions = new AreaRevisions();
    private final ServerLevel level;
    private final Path root;
    private final Set<Long> changed = new LinkedHashSet<>();
    private final Cache<Long, SurfaceSnapshot> surfaces = CacheBuilder.newBuilder()
            .maximumWeight(16L * 1024 * 1024)
            .weigher((Long ignored, SurfaceSnapshot snapshot) -> snapshot.cacheWeight())
            .build();
    private int ticks;

    private AtlasWorld(ServerLevel level) {
        this.level = level;
        this.root = FileStoragePathResolver.categoryRoot(level, "atlas");
        this.samples = new SampleCatalog(level);
        this.exploration = new ExplorationIndex(root.resolve("explored"));
        this.lod = new AtlasLodStore(this, root);
    }

    /** Opens the atlas of the overworld; other levels have none. */
    public static void start(ServerLevel level) {
        if (Level.OVERWORLD.equals(level.dimension())) WORLDS.computeIfAbsent(level, AtlasWorld::new);
    }

    public static AtlasWorld find(ServerLevel level) {
        return level == null ? null : WORLDS.get(level);
    }

    /** Sends queued tile parts, captures changed chunks again and writes pending data now and then. */
    public static void tick(ServerLevel level) {
        AtlasWorld world = find(level);
        if (world == null) return;
        AtlasRequests.tick(level);
        List<Long> due;
        synchronized (world.changed) {
            due = world.changed.stream().limit(RECAPTURES_PER_TICK).toList();
            due.forEach(world.changed::remove);
        }
        for (long key : due) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (chunk != null) world.capture(chunk);
        }
        if (++world.ticks % FLUSH_TICKS == 0) world.flush();
    }

    /** Cancels the requests in flight and writes everything pending. */
    public static void close(ServerLevel level) {
        AtlasWorld world = WORLDS.remove(level);
        if (world == null) return;
        AtlasRequests.close(level);
        world.exploration.flush();
        world.lod.close();
    }

    /** The player has seen the chunk: it counts as explored, and its surface is captured. */
    public static void sent(ServerPlayer player, ServerLevel level, LevelChunk chunk) {
        AtlasWorld world = find(level);
        if (world == null) return;
        world.exploration.record(player.getUUID(), chunk.getPos().x(), chunk.getPos().z());
        world.capture(chunk);
    }

    /** A block changed: an explored chunk is captured again on a later tick. */
    public static void changed(ServerLevel level, BlockPos pos) {
        AtlasWorld world = find(level);
        if (world == null) return;
        long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        synchronized (world.changed) {
            world.changed.add(key);
        }
    }

    /** The chunk is unloading: its LOD summary is kept. */
    public static void unload(ServerLevel level, LevelChunk chunk) {
        AtlasWorld world = find(level);
        if (world == null) return;
        long[] summary = AtlasLodStore.capture(chunk);
        // The page's revision moves once the store has written it (publishCoarse).
        if (summary != null) world.lod.offer(chunk.getPos(), summary);
    }

    /** A LOD page under that root was saved. */
    public static void publishCoarse(Path lodRoot, int regionX, int regionZ) {
        for (AtlasWorld world : WORLDS.values()) {
            if (world.lod.sameRoot(lodRoot)) world.lod.changed(regionX, regionZ);
        }
    }

    private void flush() {
        exploration.flush();
        lod.flush();
    }

    /**
     * Captures the chunk's surface (on a map worker when one is free) and its LOD summary, for
     * chunks some player explored.
     */
    private void capture(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        long[] summary = AtlasLodStore.capture(chunk);
        if (summary != null) lod.offer(pos, summary);
        SurfaceSnapshot.Input input = SurfaceSnapshot.Input.copy(chunk);
        Runnable work = () -> store(pos, SurfaceSnapshot.capture(input));
        try {
            ThreadPoolManager.roleExecutor(ThreadPoolManager.TaskRole.MAP).execute(work);
        } catch (RejectedExecutionException busy) {
            work.run();
        }
    }

    private void store(ChunkPos pos, SurfaceSnapshot snapshot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            snapshot.writeStored(out);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        try {
            FileStorageIO.writeBytesAtomic(surfacePath(pos.x(), pos.z()), bytes.toByteArray());
        } catch (IOException failure) {
            LOG.warn("保存地图地表失败 {}", pos, failure);
            return;
        }
        surfaces.invalidate(pos.pack());
        surfaceRevisions.change(pos.x(), pos.z());
    }

    ServerLevel level() {
        return level;
    }

    /** Whether the player explored the chunk; storage that cannot be read counts as not. */
    boolean permitsSurface(UUID player, int chunkX, int chunkZ) {
        try {
            return exploration.permits(player, chunkX, chunkZ);
        } catch (IOException unreadable) {
            return false;
        }
    }

    /**
     * The chunk's stored surface, with its voxels when detail is asked for; null when none is stored.
     * A surface read from disk backfills the chunk's LOD summary.
     */
    SurfaceSnapshot readExploredSurface(int chunkX, int chunkZ, boolean detail) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        SurfaceSnapshot cached = surfaces.getIfPresent(key);
        if (cached != null) return cached;
        Path path = surfacePath(chunkX, chunkZ);
        if (!Files.isRegularFile(path)) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)))) {
            SurfaceSnapshot snapshot = SurfaceSnapshot.readStored(in, true, true);
            surfaces.put(key, snapshot);
            // A stored surface gives the LOD of a chunk that has no summary yet; new captures
            // come first.
            if (lod.hasQueueSpace()) lod.backfill(new ChunkPos(chunkX, chunkZ), snapshot);
            return snapshot;
        } catch (IOException failure) {
            LOG.debug("读取地图地表失败 {}", path, failure);
            return null;
        }
    }

    /** The chunk is loaded, so its surface may still be captured. */
    boolean isObserved(int chunkX, int chunkZ) {
        return level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    /** The 6 × 6 explored mask around a tile's 4 × 4 chunks, origin (chunkX - 1, chunkZ - 1). */
    long explored(UUID player, int chunkX, int chunkZ) {
        return exploration.mask(player, chunkX - 1, chunkZ - 1, 6);
    }

    long surfaceRevision(long exploredMask, int chunkX, int chunkZ) {
        return surfaceRevisions.atMask(exploredMask, chunkX - 1, chunkZ - 1, 6);
    }

    /** One folder per 32 × 32-chunk region, one file per chunk, named by its index in the region. */
    Path surfacePath(int chunkX, int chunkZ) {
        return root.resolve("surface").resolve((chunkX >> 5) + "." + (chunkZ >> 5))
                .resolve(((chunkX & 31) + (chunkZ & 31) * 32) + ".rws");
    }
}
