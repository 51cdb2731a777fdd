/*
 * Throttles each player's atlas tile and coverage requests and returns encoded tiles in bounded
 * parts. accept checks access and admits a request against limits kept in a per-player Budget. It
 * then encodes the tile on the preview pool or the map executor. finish moves the result back onto
 * the server thread. There, small previews are sent at once, while detail replies are queued and
 * drained by tick a few parts at a time. cancel and close drop queued tasks and replies and free
 * the slots through complete, while worker threads only read the volatile cancelled flag.
 */
package net.syralia.roadweaver.map.atlas;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.syralia.roadweaver.map.permission.MapAccessService;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.persistence.StructureFileStorage;
import net.syralia.roadweaver.runtime.ThreadPoolManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 严格限制正在占用内存的瓦片查询，并以有界分片返回它们。
 */
public final class AtlasRequests {
    private static final Logger LOG = LoggerFactory.getLogger("roadweaver");
    /**
     * TILE_REQUESTS_PER_TICK limits how many requests are admitted per player per server tick, and
     * MAX_DETAIL_REQUESTS limits the number of non-preview requests in flight.
     * DETAIL_PARTS_PER_TICK limits how many parts tick sends per player, and DETAIL_REPLY_BYTES
     * limits the encoded bytes waiting in a player's reply queue.
     */
    private static final int TILE_REQUESTS_PER_TICK = 48, MAX_DETAIL_REQUESTS = 20,
            DETAIL_PARTS_PER_TICK = 8, DETAIL_REPLY_BYTES = 12 * 1024 * 1024;
    /**
     * An encoded detail tile larger than MAX_DETAIL_BYTES is never queued; finish answers it with
     * retry.
     */
    private static final int PART_BYTES = AtlasPackets.PART, MAX_DETAIL_BYTES = 6 * 1024 * 1024;
    /**
     * Weak keys let a player object that is no longer referenced drop its budget; the map itself
     * is not synchronized.
     */
    private static final Map<ServerPlayer, Budget> ACTIVE = new WeakHashMap<>();
    /**
     * A single preview worker with a 96-slot queue; once the queue is full, execute throws
     * RejectedExecutionException, which accept turns into a retry.
     */
    private static final ThreadPoolExecutor PREVIEWS = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(96),
            Thread.ofPlatform().daemon().name("RW-Atlas-Preview").factory());

    static {
        // Lets the lone thread exit after 20 idle seconds instead of staying alive forever.
        PREVIEWS.allowCoreThreadTimeOut(true);
    }

    /**
     * Per-player state: replies holds queued detail replies, active maps seq to its flight,
     * details counts non-preview flights, queuedBytes sums the bytes in replies, coverage counts
     * open coverage requests, and tick/issued count admissions in the current tick.
     */
    private static final class Budget {
        final ArrayDeque<Reply> replies = new ArrayDeque<>();
        final Map<Integer, Flight> active = new HashMap<>();
        int details, queuedBytes, coverage, tick, issued;
    }

    /**
     * One admitted request; cancelled is volatile because worker threads read it, and removeQueued
     * withdraws the task if it has not started yet.
     */
    private static final class Flight {
        final ServerLevel level;
        final int seq;
        final boolean preview;
        Runnable removeQueued;
        volatile boolean cancelled;

        Flight(ServerLevel level, int seq, boolean preview) {
            this.level = level;
            this.seq = seq;
            this.preview = preview;
        }
    }

    /**
     * index is the next part to send; sendPart advances it.
     */
    private static final class Reply {
        final Flight flight;
        final Encoded data;
        final Consumer<CustomPacketPayload> send;
        int index;

        Reply(Flight flight, Encoded data, Consumer<CustomPacketPayload> send) {
            this.flight = flight;
            this.data = data;
            this.send = send;
        }
    }

    /**
     * Every revision input that changes a tile's content; equal records map to the same transfer
     * token.
     */
    record Dependencies(UUID player, AtlasTile.Key key, long explored, long exploration, long surface,
                        long structures, long roads, SampleCatalog.Revision samples) {
    }

    /**
     * 相同的依赖组合复用同一个传输令牌。
     */
    static final class Versions {
        private final AtomicLong sequence = new AtomicLong();
        private final Cache<Dependencies, Long> tokens = CacheBuilder.newBuilder()
                .maximumSize(32_768L)
                .build();

        /**
         * The first time a combination is seen it draws the next sequence number, so the first two
         * distinct combinations get 1 and 2 and repeats get the same value. After eviction past
         * 32,768 entries, a returning combination gets a new token, and the client downloads the
         * tile again.
         */
        long token(Dependencies dependencies) {
            return tokens.asMap().computeIfAbsent(dependencies, ignored -> sequence.incrementAndGet());
        }
    }

    private record Encoded(long revision, byte[] bytes) {
    }

    public static void accept(ServerPlayer player, AtlasPackets.Request request, Consumer<CustomPacketPayload> send) {
        ServerLevel level = player.level();
        if (!mayRequest(player, level, send))
            return;
        AtlasWorld world = AtlasWorld.find(level);
        if (world == null) {
            send.accept(AtlasPackets.Part.retry(request.seq()));
            return;
        }
        Budget budget = ACTIVE.computeIfAbsent(player, ignored -> new Budget());
        boolean preview = isPreview(request.key());
        int tick = level.getServer().getTickCount();
        // A new server tick resets the per-tick admission count.
        if (tick != budget.tick) {
            budget.tick = tick;
            budget.issued = 0;
        }
        // A seq already in flight is ignored without any reply.
        if (budget.active.containsKey(request.seq()))
            return;
        // The request is refused with retry if too many requests are active, this tick's quota is
        // used up, or, for detail requests only, all detail slots are taken.
        if (budget.active.size() >= AtlasPackets.MAX_TILE_REQUESTS || budget.issued >= TILE_REQUESTS_PER_TICK
                || (!preview && budget.details >= MAX_DETAIL_REQUESTS)) {
            send.accept(AtlasPackets.Part.retry(request.seq()));
            return;
        }
        Flight flight = new Flight(level, request.seq(), preview);
        // The slot is recorded before submission so that cancel and finish can find the flight.
        budget.active.put(request.seq(), flight);
        budget.issued++;
        if (!preview)
            budget.details++;
        UUID uuid = player.getUUID();
        // Runs off the server thread; the result is handed back through server execute, so finish
        // always runs on the server thread.
        Runnable work = () -> {
            if (flight.cancelled)
                return;
            try {
                Encoded data = encode(world, uuid, request, flight);
                if (!flight.cancelled)
                    level.getServer().execute(() -> finish(player, budget, new Reply(flight, data, send), null));
            } catch (RuntimeException failure) {
                if (!flight.cancelled)
                    level.getServer().execute(() -> finish(player, budget, new Reply(flight, null, send), failure));
            }
        };
        try {
            // PREVIEWS.remove works because it receives the same Runnable instance that was
            // submitted.
            if (preview) {
                PREVIEWS.execute(work);
                flight.removeQueued = () -> PREVIEWS.remove(work);
            } else {
                flight.removeQueued = ThreadPoolManager.executeRemovable(ThreadPoolManager.TaskRole.MAP, work);
            }
        } catch (RejectedExecutionException busy) {
            complete(budget, flight);
            send.accept(AtlasPackets.Part.retry(request.seq()));
        }
    }

    public static void cancel(ServerPlayer player, AtlasPackets.Cancel request) {
        Budget budget = ACTIVE.get(player);
        Flight flight = budget == null ? null : budget.active.get(request.seq());
        if (flight != null)
            cancel(budget, flight);
    }

    /**
     * Marks the flight cancelled first so that neither the worker nor finish acts on it. Then the
     * order is: dequeue the pending task, drop its queued reply while subtracting its bytes, and
     * free the slot.
     */
    private static void cancel(Budget budget, Flight flight) {
        flight.cancelled = true;
        flight.removeQueued.run();
        budget.replies.removeIf(reply -> {
            if (reply.flight != flight)
                return false;
            budget.queuedBytes -= reply.data.bytes.length;
            return true;
        });
        complete(budget, flight);
    }

    /**
     * 非完整精度且无叠加层的查询属于轻量预览，不占用详细请求额度。
     */
    private static boolean isPreview(AtlasTile.Key key) {
        return key.lod() != AtlasLod.FULL && !key.overlay();
    }

    /**
     * A detail result that fits both byte limits is queued for tick. Otherwise the slot is freed
     * and the client gets one answer: retry on failure, unchanged when encode returned null
     * because the client's revision matches, the whole preview when it fits in one part, and retry
     * for anything larger.
     */
    private static void finish(ServerPlayer player, Budget budget, Reply reply, Throwable failure) {
        Flight flight = reply.flight;
        if (flight.cancelled)
            return;
        // Permission or dimension changed while encoding: the slot is freed and nothing is sent.
        if (!mayReply(player, flight.level)) {
            complete(budget, flight);
            return;
        }
        Encoded data = reply.data;
        // With 10 MiB already queued, a 3 MiB reply gives 13 MiB, which exceeds 12 MiB, so it
        // falls through to retry.
        if (failure == null && data != null && !flight.preview
                && data.bytes.length <= MAX_DETAIL_BYTES
                && budget.queuedBytes + data.bytes.length <= DETAIL_REPLY_BYTES) {
            budget.queuedBytes += data.bytes.length;
            budget.replies.addLast(reply);
            return;
        }
        complete(budget, flight);
        if (failure != null) {
            LOG.debug("生成地图视图失败", failure);
            reply.send.accept(AtlasPackets.Part.retry(flight.seq));
        } else if (data == null) {
            reply.send.accept(AtlasPackets.Part.unchanged(flight.seq));
        } else if (flight.preview
                && data.bytes.length <= PART_BYTES) {
            sendPart(reply);
        } else {
            reply.send.accept(AtlasPackets.Part.retry(flight.seq));
        }
    }

    /**
     * remove(key, value) succeeds only for this exact flight, so a second call or a stale flight
     * cannot decrement details twice.
     */
    private static void complete(Budget budget, Flight flight) {
        if (budget.active.remove(flight.seq, flight) && !flight.preview)
            budget.details--;
    }

    /**
     * For each player on this level's server, sends up to DETAIL_PARTS_PER_TICK parts from the
     * head of the queue. A reply stays at the head until its last part is out, then it is dequeued
     * and its slot freed. Replies the player may no longer receive are discarded without using up
     * the allowance.
     */
    static void tick(ServerLevel level) {
        for (Map.Entry<ServerPlayer, Budget> entry : ACTIVE.entrySet()) {
            ServerPlayer player = entry.getKey();
            Budget budget = entry.getValue();
            if (player == null || player.level().getServer() != level.getServer())
                continue;
            int available = DETAIL_PARTS_PER_TICK;
            while (!budget.replies.isEmpty() && available > 0) {
                Reply next = budget.replies.peekFirst();
                // 无法再回复的分片直接丢弃
                if (mayReply(player, next.flight.level)) {
                    available--;
                    try {
                        // Returning false means parts remain, so the reply stays at the head for
                        // the next iteration.
                        if (!sendPart(next))
                            continue;
                    } catch (RuntimeException failure) {
                        // A failed send drops the whole reply; it falls through to removal.
                        LOG.debug("发送地图瓦片分片失败", failure);
                    }
                }
                budget.replies.removeFirst();
                budget.queuedBytes -= next.data.bytes.length;
                complete(budget, next.flight);
            }
        }
    }

    /**
     * Cancels every flight of players on this level's server, or whose key is null, and removes
     * their budgets.
     */
    static void close(ServerLevel level) {
        Iterator<Map.Entry<ServerPlayer, Budget>> entries = ACTIVE.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<ServerPlayer, Budget> entry = entries.next();
            ServerPlayer player = entry.getKey();
            if (player != null && player.level().getServer() != level.getServer())
                continue;
            Budget budget = entry.getValue();
            // Copied to an array because cancel calls complete, which removes entries from active
            // during the loop.
            for (Flight flight : budget.active.values().toArray(Flight[]::new))
                cancel(budget, flight);
            entries.remove();
        }
    }

    /**
     * For a reply 2.5 parts long, count is 3; successive calls send indexes 0, 1 and 2, the last
     * one being shorter, and only the third call returns true. A single-part reply reuses the
     * array without copying.
     */
    private static boolean sendPart(Reply reply) {
        byte[] bytes = reply.data.bytes;
        int count = Math.ceilDiv(bytes.length, PART_BYTES);
        int index = reply.index++;
        int start = index * PART_BYTES;
        byte[] part = count == 1 ? bytes
                : Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + PART_BYTES));
        reply.send.accept(new AtlasPackets.Part(reply.flight.seq, reply.data.revision, index, count, part));
        return reply.index == count;
    }

    private static Encoded encode(AtlasWorld world, UUID player, AtlasPackets.Request request, Flight flight) {
        AtlasTile.Key key = request.key();
        // Block coordinates are shifted by 4 to give chunk coordinates for the explored and
        // surface lookups.
        int x = key.minX() >> 4, z = key.minZ() >> 4;
        long exploration = world.exploration.revision(player);
        boolean full = key.lod() == AtlasLod.FULL;
        // Only FULL tiles depend on explored and surface data; other lods use the lod revision,
        // and only overlay tiles add the structure and road revisions.
        long explored = full ? world.explored(player, x, z) : 0L;
        long surface = full ? world.surfaceRevision(explored, x, z)
                : world.lod.revision(key);
        long structures = key.overlay() ? StructureFileStorage.mapRevision(world.level()) : 0L;
        // Road revisions cover the tile's 64-block cells; minX 0 with span 128 spans cells 0
        // through 1.
        long roads = key.overlay() ? world.roadRevisions.at(
                key.minX() >> 6, key.minZ() >> 6,
                (key.minX() + key.span() - 1) >> 6,
                (key.minZ() + key.span() - 1) >> 6) : 0L;
        SampleCatalog.Revision samples = world.samples.revision(key);
        long revision = world.versions.token(new Dependencies(player, key, explored, exploration,
                surface, structures, roads, samples));
        // When the client's known revision equals the token, nothing is encoded and encode returns
        // null, which finish reports as unchanged.
        byte[] bytes = ifChanged(request.knownRevision(), revision, () -> {
            try {
                // The cancellation check lets the read stop early; a flight cancelled during the
                // read yields null.
                AtlasTile tile = AtlasLayers.read(world, player, key, explored, () -> flight.cancelled);
                return flight.cancelled ? null : compress(tile);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        });
        return bytes == null ? null : new Encoded(revision, bytes);
    }

    /**
     * 版本未变化时返回 null，表示无需重新编码。
     */
    static byte[] ifChanged(long known, long current, Supplier<byte[]> encode) {
        return known == current ? null : encode.get();
    }

    /**
     * Closing the stream inside try-with-resources writes the gzip trailer, so toByteArray must
     * come after the block.
     */
    private static byte[] compress(AtlasTile tile) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(new BufferedOutputStream(new TileCompression(buffer)))) {
            tile.write(out);
        }
        return buffer.toByteArray();
    }

    private static final class TileCompression extends GZIPOutputStream {
        TileCompression(ByteArrayOutputStream bytes) throws IOException {
            super(bytes, 8192);
            // def is the inherited Deflater; the fastest level is used.
            def.setLevel(Deflater.BEST_SPEED);
        }
    }

    /**
     * Coverage requests are only limited by an open count, with no per-tick quota. The completion
     * always hops to the server thread and decrements the count before mayReply, so the slot is
     * freed even when nothing is sent.
     */
    public static void acceptCoverage(ServerPlayer player, AtlasPackets.CoverageRequest request, Consumer<CustomPacketPayload> send) {
        ServerLevel level = player.level();
        if (!mayRequest(player, level, send))
            return;
        AtlasWorld world = AtlasWorld.find(level);
        if (world == null) {
            send.accept(AtlasPackets.Coverage.retry(request.seq()));
            return;
        }
        Budget budget = ACTIVE.computeIfAbsent(player, ignored -> new Budget());
        if (budget.coverage >= AtlasPackets.MAX_COVERAGE_REQUESTS) {
            send.accept(AtlasPackets.Coverage.retry(request.seq()));
            return;
        }
        budget.coverage++;
        UUID uuid = player.getUUID();
        try {
            CompletableFuture.supplyAsync(() -> AtlasLayers.coverage(world, uuid, request.key()),
                            ThreadPoolManager.roleExecutor(ThreadPoolManager.TaskRole.MAP))
                    .whenComplete((mask, fail) -> level.getServer().execute(() -> {
                        budget.coverage--;
                        if (!mayReply(player, level))
                            return;
                        if (fail != null)
                            LOG.debug("读取地图覆盖范围失败", fail);
                        send.accept(fail == null
                                ? new AtlasPackets.Coverage(request.seq(), mask)
                                : AtlasPackets.Coverage.retry(request.seq()));
                    }));
        } catch (RejectedExecutionException busy) {
            // A rejected submission frees the counted slot and asks for a retry.
            budget.coverage--;
            send.accept(AtlasPackets.Coverage.retry(request.seq()));
        }
    }

    /**
     * Missing map access is reported with Access(false); a request from outside the overworld is
     * dropped silently.
     */
    private static boolean mayRequest(ServerPlayer player, ServerLevel level, Consumer<CustomPacketPayload> send) {
        if (!MapAccessService.canOpenMap(player)) {
            send.accept(new AtlasPackets.Access(false));
            return false;
        }
        return level.dimension() == Level.OVERWORLD;
    }

    /**
     * 异步读取完成时再次验证权限和所在世界，避免断开或权限吊销后泄露地图。
     */
    private static boolean mayReply(ServerPlayer player, ServerLevel level) {
        return !player.isRemoved()
                && player.level() == level
                && MapAccessService.canOpenMap(player);
    }

    private AtlasRequests() {
    }
}
