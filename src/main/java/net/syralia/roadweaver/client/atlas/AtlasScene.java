/*
 * Streams map tiles from the server, decodes them on worker threads, uploads their meshes to the
 * GPU a few chunks per frame, and draws the current selection. Each tile key has one Slot that
 * moves through the stages in order: render recomputes the wanted lanes when the viewport changes,
 * tick sends tile and coverage requests, accept gathers response parts into an Arrival, pumpBuilds
 * hands arrivals to mesh workers, finish moves results onto the ready list, and uploadReady
 * installs them. Byte budgets for wire data, build work, decoded models and GPU memory are
 * reserved at each stage and released when that stage ends or is abandoned. Apart from prepare,
 * every method here runs on the client thread, and prepare reports back through the client's
 * executor.
 */
package net.syralia.roadweaver.client.atlas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.CRC32C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.DynamicGpuData;
import net.syralia.roadweaver.map.atlas.AtlasCoverage;
import net.syralia.roadweaver.map.atlas.AtlasLod;
import net.syralia.roadweaver.map.atlas.AtlasTile;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.network.platform.ClientNetBridge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tick and render are the entry points driven by the client, and the two accept overloads take
 * server replies matched by sequence number.
 */
final class AtlasScene implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("roadweaver");
    /**
     * Shared by every scene so sequence numbers stay unique across the client, and sequence()
     * skips zero because a zero seq marks an idle slot or region.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static final Vector4f WHITE = new Vector4f(1f);
    private static final Vector3f NO_OFFSET = new Vector3f();
    private static final Matrix4f IDENTITY = new Matrix4f();
    private static final int MIB = 1024 * 1024;
    /**
     * Ticks between version checks for a settled tile, and also the cap that coverage and surface
     * intervals stay below.
     */
    private static final int REFRESH_TICKS = 400;
    private static final int COVERAGE_REFRESH_TICKS = 100;
    private static final int SURFACE_REFRESH_TICKS = 20;
    /**
     * Initial backoff, which retry doubles up to 80, giving waits of 4, 8, 16, 32, 64, 80, 80
     * ticks after repeated failures.
     */
    private static final int RETRY_TICKS = 4;
    /**
     * When regions or idle slots exceed these counts, the surplus is trimmed from the least
     * recently accessed end of the maps.
     */
    private static final int MAX_CACHED_REGIONS = 96;
    private static final int MAX_IDLE_SLOTS = 384;
    /**
     * Per-lane caps on requests plus queued arrivals, as counted by inFlight.
     */
    private static final int PREVIEW_REQUESTS = 12;
    private static final int DETAIL_REQUESTS = 8;
    private static final int OVERLAY_REQUESTS = 3;
    /**
     * 384 * 1024 * 4 = 1,572,864 words may be uploaded per frame across all lanes, and one chunk
     * is at most 262,144 words.
     */
    private static final int UPLOAD_WORDS = 384 * 1024 * Integer.BYTES;
    private static final int UPLOAD_CHUNK_WORDS = 256 * 1024;
    /**
     * Headroom that allocate keeps free: previews need only the seam reserve, while other tiles
     * also need the coarse reserves.
     */
    private static final int SEAM_GPU_RESERVE = MIB;
    private static final int COARSE_GPU_RESERVE = 12 * MIB;
    private static final int COARSE_CPU_RESERVE = 4 * MIB;

    /**
     * Per-tile state. It holds a network request (seq, parts), or an Arrival waiting for build
     * budget, or a Job on a worker, or a Prepared result being uploaded, plus the resident draw
     * and tile that are currently shown.
     */
    static final class Slot {
        final AtlasTile.Key key;
        final Matrix4f modelView = new Matrix4f();
        final DynamicGpuData.Transform uniform = new DynamicGpuData.Transform(modelView, WHITE, NO_OFFSET, IDENTITY);
        /**
         * Bits filled in by the terrain selection; a terrain slot is listed as visible only while
         * at least one bit is set, and releaseResident clears them.
         */
        final BitSet drawn = new BitSet();
        AtlasTile tile;
        AtlasCanvas.Draw draw;
        int[] sections;
        int[] coverage;
        float minY;
        float maxY;
        long gpuBytes;
        long decodedBytes;
        AtlasTileCache.Version version;
        boolean empty;
        /**
         * For an in-flight request this is the timeout tick, otherwise it is the tick when the
         * next version check is due.
         */
        long next;
        long retryAt;
        int retryTicks = RETRY_TICKS;
        /**
         * Equals the scene epoch only while the latest updateWanted listed this key.
         */
        int wantedEpoch;

        int seq;
        /**
         * Revision sent with the request; an unchanged reply is accepted only if the resident
         * version still carries it.
         */
        long requestRevision;
        byte[][] parts;
        long responseRevision;
        /**
         * Distinct parts stored so far; the response is complete when this reaches parts.length.
         */
        int received;
        /**
         * Wire budget reserved for the receive buffer; it passes to the Arrival when the last part
         * lands.
         */
        int wireBytes;
        Arrival arrival;
        Job job;
        AtlasTileCache.Prepared ready;
        long readyBytes;
        AtlasCanvas.Draw uploading;
        /**
         * Words of the terrain and road arrays already uploaded into uploading, so an upload
         * resumes across frames.
         */
        int terrainOffset;
        int roadOffset;

        Slot(AtlasTile.Key key) {
            this.key = key;
        }

        /**
         * Any pipeline stage in progress keeps the slot out of requestLane and refresh and
         * protects it from trimHistory.
         */
        boolean active() {
            return seq != 0 || arrival != null || job != null || ready != null;
        }

        /**
         * True once resident content is known, either a tile or a tile verified as empty; only
         * then is a revision reported and a checksum compared.
         */
        boolean reusable() {
            return empty || tile != null;
        }

        /**
         * Writes into the slot's single modelView, so the returned uniform reflects the most
         * recent call only.
         */
        DynamicGpuData.Transform transform(AtlasCamera camera, int w, int h) {
            camera.transform(modelView, key.minX(), key.minZ(), w, h);
            return uniform;
        }
    }

    /**
     * The region's coverage mask gates whether the key may be requested.
     */
    private record Wanted(AtlasTile.Key key, CoverageSlot region) {
    }

    /**
     * Snapshot compared by record equality (exact doubles); render redraws only when it differs or
     * something else forces it.
     */
    private record Frame(double x, double y, double z, double scale, double yaw, double pitch,
                         int width, int height, boolean roads, boolean places) {
    }

    /**
     * A non-null cached means the parts came from the tile cache, so prepare reuses its checksum
     * and finish skips re-caching.
     */
    private record Arrival(byte[][] parts, int bytes, AtlasTileCache.Version cached,
                           long revision) {
    }

    private static final class Job {
        final Arrival arrival;
        /**
         * Build budget reserved by pumpBuilds; finish releases it whatever the outcome.
         */
        final int work;
        /** 主线程置位；工作线程据此放弃构建。 */
        volatile boolean cancelled;

        Job(Arrival arrival, int work) {
            this.arrival = arrival;
            this.work = work;
        }
    }

    /** 缺失区域每 5 秒重问一次；已存在则偶尔确认版本。 */
    private static final class CoverageSlot {
        final AtlasCoverage.Key key;
        /**
         * Null until the first non-retry coverage reply; a zero seq means no request is in flight,
         * and next doubles as request timeout and refresh time.
         */
        long[] mask;
        int seq;
        long next;

        CoverageSlot(AtlasCoverage.Key key) {
            this.key = key;
        }
    }

    /**
     * Access ordered, so every get or computeIfAbsent moves a slot to the end and trimHistory
     * removes from the least recently touched end.
     */
    private final Map<AtlasTile.Key, Slot> slots = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * In-flight network requests by sequence; a slot leaves when its reply completes, is answered
     * retry or unchanged, times out or is cancelled.
     */
    private final Map<Integer, Slot> requests = new HashMap<>();
    private final Map<AtlasCoverage.Key, CoverageSlot> regions =
            new LinkedHashMap<>(16, 0.75F, true);
    private final Map<Integer, CoverageSlot> coverageRequests = new HashMap<>();
    /**
     * Rebuilt on each redraw and also read by the marker and road queries, so those see the last
     * drawn set.
     */
    private final List<Slot> visible = new ArrayList<>();
    /**
     * Slots holding an Arrival that still needs build budget, in arrival order.
     */
    private final List<Slot> arrivals = new ArrayList<>();
    /**
     * Slots whose Prepared result awaits upload.
     */
    private final List<Slot> ready = new ArrayList<>();
    private final AtlasCanvas canvas = new AtlasCanvas();
    private final AtlasTerrainSelection selection = new AtlasTerrainSelection();
    /** 缓存已校验的 part，命中免一次 CRC；容量按字节计。 */
    private final AtlasTileCache cache = new AtlasTileCache(32L * MIB);
    /** CPU 解码模型按字节封顶。 */
    private final AtlasResidency decoded = new AtlasResidency(32L * MIB);
    /**
     * Overlay and FULL tiles both draw on the detail wire and work budgets; only previews use the
     * preview budgets.
     */
    private final AtlasResidency gpu = new AtlasResidency(96L * MIB);
    private final AtlasResidency previewWire = new AtlasResidency(MIB);
    private final AtlasResidency detailWire = new AtlasResidency(7 * MIB);
    private final AtlasResidency previewWork = new AtlasResidency(3 * MIB);
    private final AtlasResidency detailWork = new AtlasResidency(21 * MIB);
    /**
     * Previews build on one thread and the other lanes on two, so a large detail build never
     * blocks coarse tiles.
     */
    private final ExecutorService previewMeshes = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("RW-Atlas-Preview-Mesh").daemon().factory());
    private final ExecutorService detailMeshes = Executors.newFixedThreadPool(2,
            Thread.ofPlatform().name("RW-Atlas-Detail-Mesh-", 1).daemon().factory());
    /** 材质快照在各网格构建线程间共享。 */
    private final AtlasMesh.Materials materials = new AtlasMesh.Materials();
    private final Matrix4f seamMatrix = new Matrix4f();
    private final DynamicGpuData.Transform seamTransform = new DynamicGpuData.Transform(
            seamMatrix, WHITE, NO_OFFSET, IDENTITY);
    private AtlasCanvas.Draw seamDraw;
    private long seamBytes;

    /**
     * Replaced whole by updateWanted, keeping the order the viewport returns.
     */
    private List<Wanted> previews = List.of();
    private List<Wanted> details = List.of();
    private List<Wanted> overlays = List.of();
    private List<CoverageSlot> wantedRegions = List.of();
    private AtlasViewport viewport;
    private AtlasViewport.Bounds selectionBounds;
    private AtlasLod lod = AtlasLod.FOUR;
    private AtlasLod requestedLod;
    private Frame frame;
    /**
     * Tick of the last viewport check; render checks at most once per tick unless the levels or
     * the overlay flag change.
     */
    private long viewportTick = -1L;
    private long clock;
    private long refreshTick = -1L;
    /**
     * Bumped by every updateWanted; slots stamped with an older value are no longer wanted.
     */
    private int epoch;
    private boolean overlaysEnabled;
    private boolean selectionDirty;
    private boolean redraw;
    private boolean closed;

    /**
     * The clock advances even before a viewport exists; it is the time base for every timeout and
     * backoff below.
     */
    void tick() {
        clock++;
        if (viewport == null) {
            return;
        }
        // Deadlines come from request, 160 ticks ahead; an expired request is cancelled with the
        // server and backed off.
        for (var pending = requests.values().iterator(); pending.hasNext();) {
            Slot slot = pending.next();
            if (slot.next <= clock) {
                pending.remove();
                cancelNetwork(slot);
                retry(slot);
            }
        }
        pumpBuilds();
        requestTiles();
        tickCoverage();
        if (clock % 10 == 0) {
            trimHistory();
        }
    }

    /**
     * Overlays ask before details, so they get first use of the shared detail wire budget on cache
     * hits.
     */
    private void requestTiles() {
        requestLane(previews, PREVIEW_REQUESTS);
        requestLane(overlays, OVERLAY_REQUESTS);
        requestLane(details, DETAIL_REQUESTS);
        // Refresh runs every other tick; refreshTick stops a second pass when render calls this
        // again in the same tick.
        if (clock % 2 == 0 && refreshTick != clock) {
            refreshTick = clock;
            refresh(previews, PREVIEW_REQUESTS);
            refresh(overlays, OVERLAY_REQUESTS);
            refresh(details, DETAIL_REQUESTS);
        }
    }

    private void requestLane(List<Wanted> lane, int limit) {
        if (lane.isEmpty()) {
            return;
        }
        // The cap covers both requests still on the wire and arrivals waiting to build.
        int available = limit - inFlight(lane.get(0).key);
        for (Wanted item : lane) {
            if (available <= 0) {
                return;
            }
            Slot slot = slots.get(item.key);
            // Skips slots already busy, already resident, still backing off, or blocked by
            // coverage or root rules.
            if ((slot != null && (slot.active() || slot.reusable() || slot.retryAt > clock))
                    || !canRequest(item)) {
                continue;
            }
            if (slot == null) {
                // A new slot is stamped here because addWanted only stamps slots that already
                // existed.
                slot = slots.computeIfAbsent(item.key, Slot::new);
                slot.wantedEpoch = epoch;
            }
            // A cache hit skips the network; if wire budget is short the key is left for a later
            // tick without using up quota.
            AtlasTileCache.Payload payload = cache.payload(item.key);
            if (payload != null) {
                int bytes = AtlasTileCache.bytes(payload.parts());
                if (wire(slot).reserve(bytes)) {
                    enqueue(slot, new Arrival(payload.parts(), bytes, payload.version(),
                            payload.version().revision));
                    available--;
                }
                continue;
            }
            request(slot);
            available--;
        }
    }

    /**
     * Jobs on workers and ready slots are not counted, so only network and queue depth are limited
     * per lane.
     */
    private int inFlight(AtlasTile.Key key) {
        int count = 0;
        for (Slot slot : requests.values()) {
            if (sameLane(slot.key, key)) {
                count++;
            }
        }
        for (Slot slot : arrivals) {
            if (sameLane(slot.key, key)) {
                count++;
            }
        }
        return count;
    }

    private static boolean sameLane(AtlasTile.Key a, AtlasTile.Key b) {
        return preview(a) && preview(b)
                || a.overlay() && b.overlay()
                || a.lod() == AtlasLod.FULL && b.lod() == AtlasLod.FULL;
    }

    /**
     * A key outside a known coverage mask is never requested. Any key other than a non-overlay
     * SIXTEEN one waits for its SIXTEEN root: the root must be resident or have failed at least
     * once (retryTicks above 4), and either the mask or the root tile must be known.
     */
    private boolean canRequest(Wanted item) {
        var key = item.key;
        long[] mask = item.region.mask;
        if (mask != null && !AtlasCoverage.contains(mask, key)) {
            return false;
        }
        if (!key.overlay() && key.lod() == AtlasLod.SIXTEEN) {
            return true;
        }
        Slot root = slots.get(key.atLod(AtlasLod.SIXTEEN));
        return root != null
                && (root.reusable() || root.retryTicks > RETRY_TICKS)
                && (mask != null || root.tile != null);
    }

    /** 每次只对一条车道中最早到期的瓦片发起版本确认。 */
    private void refresh(List<Wanted> lane, int limit) {
        if (lane.isEmpty() || inFlight(lane.get(0).key) >= limit) {
            return;
        }
        // Picks the idle, resident, due slot with the smallest next, so at most one check per lane
        // is sent per call.
        Slot next = null;
        for (Wanted item : lane) {
            Slot slot = slots.get(item.key);
            if (slot != null && slot.version != null && !slot.active() && slot.reusable()
                    && slot.next <= clock && slot.retryAt <= clock
                    && (!slot.empty || canRequest(item))
                    && (next == null || slot.next < next.next)) {
                next = slot;
            }
        }
        if (next != null) {
            request(next);
        }
    }

    /**
     * Called from render when the viewport, levels or overlay flag change; lanes list keys in
     * viewport order.
     */
    private void updateWanted(boolean wantOverlays) {
        // 世代直接标在兴趣瓦片上，wanted() 据此判断瓦片是否仍需要。
        epoch++;
        var activeRegions = new LinkedHashSet<CoverageSlot>();
        var coarse = new ArrayList<Wanted>();
        // SIXTEEN is always wanted, EIGHT only when exactly EIGHT is requested, and FOUR for FOUR
        // and any level declared before it in AtlasLod.
        addWanted(coarse, activeRegions, AtlasLod.SIXTEEN, false);
        if (requestedLod == AtlasLod.EIGHT) {
            addWanted(coarse, activeRegions, AtlasLod.EIGHT, false);
        }
        if (requestedLod.ordinal() <= AtlasLod.FOUR.ordinal()) {
            addWanted(coarse, activeRegions, AtlasLod.FOUR, false);
        }
        previews = coarse;
        if (requestedLod == AtlasLod.FULL) {
            var fine = new ArrayList<Wanted>();
            addWanted(fine, activeRegions, AtlasLod.FULL, false);
            details = fine;
        } else {
            details = List.of();
        }
        if (wantOverlays) {
            var labels = new ArrayList<Wanted>();
            addWanted(labels, activeRegions, AtlasLod.EIGHT, true);
            overlays = labels;
        } else {
            overlays = List.of();
        }
        wantedRegions = List.copyOf(activeRegions);
        // Only regions with no request in flight and no longer wanted are dropped, oldest access
        // first, until at most 96 remain.
        for (var history = regions.values().iterator();
                history.hasNext() && regions.size() > MAX_CACHED_REGIONS;) {
            CoverageSlot region = history.next();
            if (region.seq == 0 && !activeRegions.contains(region)) {
                history.remove();
            }
        }
        cancelObsolete();
    }

    /** 按视口给出的顺序登记兴趣瓦片，无需排序。 */
    private void addWanted(List<Wanted> wanted,
                           LinkedHashSet<CoverageSlot> activeRegions,
                           AtlasLod level,
                           boolean overlay) {
        // Each key records its coverage region, and the lookup also refreshes that region's access
        // order.
        for (var key : viewport.requests(level, overlay)) {
            CoverageSlot region = regions.computeIfAbsent(
                    AtlasCoverage.Key.at(key), CoverageSlot::new);
            activeRegions.add(region);
            wanted.add(new Wanted(key, region));
            Slot slot = slots.get(key);
            if (slot != null) {
                slot.wantedEpoch = epoch;
            }
        }
    }

    private boolean wanted(Slot slot) {
        return slot.wantedEpoch == epoch;
    }

    /**
     * Drops every stage held by unwanted slots and returns their budgets; running jobs are only
     * flagged, so finish releases their budgets later.
     */
    private void cancelObsolete() {
        for (var pending = requests.values().iterator(); pending.hasNext();) {
            Slot slot = pending.next();
            if (!wanted(slot)) {
                pending.remove();
                cancelNetwork(slot);
            }
        }
        arrivals.removeIf(slot -> {
            if (wanted(slot)) {
                return false;
            }
            releaseArrival(slot);
            return true;
        });
        ready.removeIf(slot -> {
            if (wanted(slot)) {
                return false;
            }
            discardReady(slot);
            return true;
        });
        for (Slot slot : slots.values()) {
            if (!wanted(slot) && slot.job != null) {
                slot.job.cancelled = true;
            }
            // Resident tiles are freed whenever they leave the viewport, or are overlays while
            // overlays are off, even if still wanted.
            if (slot.tile != null && (!viewport.includes(slot.key)
                    || slot.key.overlay() && !overlaysEnabled)) {
                releaseResident(slot);
                selectionDirty = true;
            }
        }
    }

    /** 同时最多 4 个覆盖请求；缺失掩码优先，已有掩码每 10 tick 最多刷新一个。 */
    private void tickCoverage() {
        // A request still unanswered at its next tick is treated as lost, and clearing seq lets
        // the region be asked again.
        coverageRequests.values().removeIf(region -> {
            if (region.next > clock) {
                return false;
            }
            region.seq = 0;
            return true;
        });
        if (coverageRequests.size() >= AtlasPackets.MAX_COVERAGE_REQUESTS) {
            return;
        }
        CoverageSlot refresh = null;
        for (CoverageSlot region : wantedRegions) {
            if (region.seq != 0 || region.next > clock) {
                continue;
            }
            if (region.mask == null) {
                requestCoverage(region);
                if (coverageRequests.size() >= AtlasPackets.MAX_COVERAGE_REQUESTS) {
                    return;
                }
            } else if (refresh == null || region.next < refresh.next) {
                refresh = region;
            }
        }
        // Refreshing a known mask happens only on ticks divisible by 10.
        if (refresh != null && clock % 10 == 0) {
            requestCoverage(refresh);
        }
    }

    private void requestCoverage(CoverageSlot region) {
        region.seq = sequence();
        region.next = clock + COVERAGE_REFRESH_TICKS;
        coverageRequests.put(region.seq, region);
        ClientNetBridge.requestAtlasCoverage(
                new AtlasPackets.CoverageRequest(region.seq, region.key));
    }

    /**
     * Replies whose sequence is no longer tracked, after a timeout or close, are ignored.
     */
    void accept(AtlasPackets.Coverage coverage) {
        CoverageSlot region = coverageRequests.remove(coverage.seq());
        if (region == null) {
            return;
        }
        region.seq = 0;
        // A retry answer keeps any earlier mask.
        if (coverage.retry()) {
            // 短退避后重问，不记录掩码。
            region.next = clock + 10;
        } else {
            region.mask = coverage.mask();
            region.next = clock + COVERAGE_REFRESH_TICKS;
        }
    }

    private static int sequence() {
        int next = SEQUENCE.incrementAndGet();
        return next == 0 ? SEQUENCE.incrementAndGet() : next;
    }

    /**
     * The 160-tick deadline doubles as the request timeout checked in tick.
     */
    private void request(Slot slot) {
        int seq = sequence();
        slot.seq = seq;
        slot.next = clock + 160;
        requests.put(seq, slot);
        // 只有可复用的已驻留版本才报告修订号；否则为 0，以取得完整数据。
        slot.requestRevision = slot.version != null && slot.reusable()
                ? slot.version.revision : 0;
        ClientNetBridge.requestAtlas(new AtlasPackets.Request(seq, slot.key, slot.requestRevision));
    }

    /**
     * Replies for unknown sequences are ignored, which covers cancelled and timed-out requests.
     */
    void accept(AtlasPackets.Part part) {
        Slot slot = requests.get(part.seq());
        if (slot == null) {
            return;
        }
        if (part.retry() || part.unchanged()) {
            requests.remove(slot.seq);
            resetRequest(slot);
            // unchanged 只在已驻留版本与请求修订号一致时确认。
            if (part.unchanged()
                    && slot.version != null && slot.version.revision == slot.requestRevision
                    && slot.reusable()) {
                validated(slot, slot.version);
            } else {
                retry(slot);
            }
            return;
        }
        // Example: three parts reserve 64 + 3 * 32 + 3 * PART bytes; a single part reserves 64 +
        // 32 plus its own length. The first part fixes the revision and count for the response.
        if (slot.parts == null) {
            // 按分片数预估接收缓冲大小。
            int bytes = 64 + part.count() * 32
                    + (part.count() == 1 ? part.bytes().length : part.count() * AtlasPackets.PART);
            if (!wire(slot).reserve(bytes)) {
                requests.remove(slot.seq);
                cancelNetwork(slot);
                retry(slot);
                return;
            }
            slot.wireBytes = bytes;
            slot.parts = new byte[part.count()][];
            slot.responseRevision = part.revision();
        }
        // Parts from a different revision, with a different count, or repeating an index are
        // dropped, so received counts distinct parts only.
        if (slot.responseRevision != part.revision()
                || slot.parts.length != part.count() || slot.parts[part.index()] != null) {
            return;
        }
        slot.parts[part.index()] = part.bytes();
        // wireBytes is zeroed before resetRequest so the budget now owned by the Arrival is not
        // released twice; building starts at once instead of waiting for the next tick.
        if (++slot.received == slot.parts.length) {
            requests.remove(slot.seq);
            enqueue(slot, new Arrival(slot.parts, slot.wireBytes, null, slot.responseRevision));
            slot.wireBytes = 0;
            resetRequest(slot);
            pumpBuilds();
        }
    }

    /**
     * Also returns the slot's receive-buffer budget through resetRequest.
     */
    private void cancelNetwork(Slot slot) {
        ClientNetBridge.cancelAtlas(new AtlasPackets.Cancel(slot.seq));
        resetRequest(slot);
    }

    private void resetRequest(Slot slot) {
        wire(slot).release(slot.wireBytes);
        slot.wireBytes = 0;
        slot.seq = 0;
        slot.parts = null;
        slot.received = 0;
    }

    private void enqueue(Slot slot, Arrival arrival) {
        slot.arrival = arrival;
        arrivals.add(slot);
    }

    private void releaseArrival(Slot slot) {
        wire(slot).release(slot.arrival.bytes());
        slot.arrival = null;
    }

    /**
     * Previews get build budget first, then overlays, then full-detail tiles.
     */
    private void pumpBuilds() {
        pumpBuilds(true, false);
        pumpBuilds(false, true);
        pumpBuilds(false, false);
    }

    private void pumpBuilds(boolean coarse, boolean overlay) {
        for (var queue = arrivals.iterator(); queue.hasNext();) {
            Slot slot = queue.next();
            if (preview(slot.key) != coarse || slot.key.overlay() != overlay) {
                continue;
            }
            // 按车道为单个瓦片预留构建预算；预留失败则整条车道等待。
            int amount = coarse ? 2 * MIB : overlay ? 5 * MIB : 20 * MIB;
            // Returning instead of skipping makes later arrivals in the same lane wait, so a lane
            // builds in arrival order.
            if (!work(slot).reserve(amount)) {
                return;
            }
            var job = new Job(slot.arrival, amount);
            slot.arrival = null;
            queue.remove();
            slot.job = job;
            // A resident version lets prepare skip decoding when the new checksum matches it.
            var previous = slot.reusable() ? slot.version : null;
            ExecutorService workers = coarse ? previewMeshes : detailMeshes;
            workers.execute(() -> prepare(slot, job, previous));
        }
    }

    /** 在工作线程解码并构建网格，结果交回主线程的 finish。 */
    private void prepare(Slot slot, Job job, AtlasTileCache.Version previous) {
        var client = Minecraft.getInstance();
        var arrival = job.arrival;
        try {
            // Cancelled jobs still go through finish so their work and wire budgets are released
            // on the client thread.
            if (job.cancelled) {
                client.execute(() -> finish(slot, job, null, null));
                return;
            }
            var cached = arrival.cached();
            long checksum = cached == null ? checksum(arrival.parts()) : cached.checksum;
            // Same content as the resident tile: finish just refreshes its revision and validation
            // time.
            if (previous != null && checksum == previous.checksum) {
                client.execute(() -> finish(slot, job, null, previous));
                return;
            }
            // 覆盖层的解码上限更小。
            int decodedLimit = slot.key.overlay() ? 3 * MIB : 4 * MIB;
            AtlasTile tile;
            try (DataInputStream in = AtlasTileCache.open(arrival.parts())) {
                tile = AtlasTile.read(slot.key, in, decodedLimit);
                // Any byte left after the tile is read counts as corrupt input and lands in the
                // catch below.
                if (in.read() != -1) {
                    throw new IOException("地图瓦片包含多余数据");
                }
            }
            if (job.cancelled) {
                client.execute(() -> finish(slot, job, null, null));
                return;
            }
            // Previews may build up to 262,144 words, other tiles up to 1,572,864.
            int maxWords = (preview(slot.key) ? MIB : 6 * MIB) / Integer.BYTES;
            var mesh = AtlasMesh.build(tile, materials, maxWords);
            // 网格建成后不再需要 details。
            Arrays.fill(tile.details, null);
            // A cached arrival keeps its stored version object, so its revision and refresh state
            // carry over.
            var version = cached == null
                    ? new AtlasTileCache.Version(arrival.revision(), checksum,
                            tile.awaitingSurface) : cached;
            int[] roads = AtlasRoadMesh.build(tile);
            var ready = new AtlasTileCache.Prepared(version, tile, mesh, roads);
            client.execute(() -> finish(slot, job, ready, null));
        } catch (IOException | RuntimeException invalid) {
            LOG.debug("读取地图瓦片失败 {}", slot.key, invalid);
            client.execute(() -> finish(slot, job, null, null));
        }
    }

    /**
     * Parts are hashed in order, equal to hashing their concatenation.
     */
    private static long checksum(byte[][] parts) {
        var hash = new CRC32C();
        for (byte[] bytes : parts) {
            hash.update(bytes);
        }
        return hash.getValue();
    }

    /**
     * Exactly one of data and unchanged is non-null on success; both null means cancelled or
     * failed.
     */
    private void finish(Slot slot, Job job, AtlasTileCache.Prepared data,
            AtlasTileCache.Version unchanged) {
        var arrival = job.arrival;
        slot.job = null;
        // Budgets are released before the early return so cancelled and post-close jobs leave
        // nothing reserved.
        work(slot).release(job.work);
        wire(slot).release(arrival.bytes());
        if (closed || job.cancelled || !wanted(slot)) {
            return;
        }
        if (unchanged != null) {
            // Mutates the shared version, so the cache entry and the resident slot both see the
            // new revision.
            unchanged.revision = arrival.revision();
            cache.remember(slot.key, unchanged, arrival.parts());
            validated(slot, unchanged);
        } else if (data != null && work(slot).reserve(
                data.uploadBytes() + data.decodedBytes())) {
            if (arrival.cached() == null) {
                validated(slot, data.version());
                cache.remember(slot.key, data.version(), arrival.parts());
            }
            slot.ready = data;
            slot.readyBytes = data.uploadBytes() + data.decodedBytes();
            ready.add(slot);
        } else {
            if (arrival.cached() != null) {
                // 缓存的数据无法使用时丢弃缓存。
                cache.forget(slot.key);
            }
            retry(slot);
        }
        // Freed budget may let queued arrivals start now.
        pumpBuilds();
    }

    private static boolean preview(AtlasTile.Key key) {
        return key.lod() != AtlasLod.FULL && !key.overlay();
    }

    private AtlasResidency wire(Slot slot) {
        return preview(slot.key) ? previewWire : detailWire;
    }

    private AtlasResidency work(Slot slot) {
        return preview(slot.key) ? previewWork : detailWork;
    }

    /**
     * Sets both the retry gate and next; example at clock 100 with retryTicks 8: retryAt becomes
     * 108 and retryTicks becomes 16.
     */
    private void retry(Slot slot) {
        slot.next = slot.retryAt = clock + slot.retryTicks;
        slot.retryTicks = Math.min(slot.retryTicks * 2, 80);
    }

    /**
     * Success resets backoff and schedules the next version check.
     */
    private void validated(Slot slot, AtlasTileCache.Version version) {
        slot.retryTicks = RETRY_TICKS;
        slot.retryAt = 0;
        // 等待地表的瓦片更频繁地复验。
        int interval = version.awaitingSurface ? SURFACE_REFRESH_TICKS : REFRESH_TICKS;
        version.refreshAt = clock + interval;
        slot.next = version.refreshAt;
    }

    void render(GuiGraphicsExtractor graphics, Minecraft mc, AtlasCamera camera,
            int width, int height, int bottom, boolean roads, boolean places,
            int minY, int maxY, float partial) {
        int tw = mc.getWindow().getWidth();
        int th = mc.getWindow().getHeight();
        // A minimised window or empty area draws nothing and also skips viewport updates.
        if (tw < 1 || th < 1 || width < 1 || height < 1) {
            return;
        }
        AtlasLod nextLod = camera.currentLod(lod, width, height);
        boolean resized = canvas.resize(tw, th);
        boolean pipelinesChanged = canvas.updatePipelines();
        AtlasLod want = camera.requestLod(nextLod, width, height, System.nanoTime());
        boolean wantOverlays = roads || places;
        // The footprint is rebuilt at most once per tick unless levels or the overlay flag change,
        // and wanted lanes are recomputed only if something actually differs.
        if (viewportTick != clock || nextLod != lod || want != requestedLod
                || wantOverlays != overlaysEnabled) {
            var footprint = AtlasViewport.of(camera, width, height, minY, maxY);
            if (nextLod != lod || want != requestedLod || !footprint.equals(viewport)
                    || wantOverlays != overlaysEnabled) {
                var bounds = footprint.bounds(64);
                // The selection is rebuilt when the level or padded bounds change, or when the
                // overhead flag no longer matches whether the last pitch was exactly a right
                // angle.
                selectionDirty |= nextLod != lod
                        || !bounds.equals(selectionBounds)
                        || frame != null && (frame.pitch == Math.PI / 2) != camera.overhead;
                selectionBounds = bounds;
                lod = nextLod;
                requestedLod = want;
                viewport = footprint;
                overlaysEnabled = wantOverlays;
                // Requests go out in the same frame instead of waiting for the next tick.
                updateWanted(wantOverlays);
                requestTiles();
                tickCoverage();
            }
            viewportTick = clock;
        }
        // Uploads run before drawing so tiles installed this frame are shown at once.
        uploadReady();
        var next = new Frame(camera.x, camera.y, camera.z, camera.scale, camera.angle(),
                camera.tilt(), width, height, roads, places);
        if (selectionDirty) {
            rebuildSelection(camera.overhead);
            // 选集变化后强制重绘，不等待相机移动。
            redraw = true;
        }
        if (resized || pipelinesChanged || redraw || !next.equals(frame)) {
            visible.clear();
            for (Slot slot : slots.values()) {
                // Overlay tiles are visible whenever resident, terrain tiles only while selected.
                if (slot.tile != null && (slot.key.overlay() || !slot.drawn.isEmpty())
                        && onScreen(slot, camera, width, height)) {
                    visible.add(slot);
                }
            }
            if (seamDraw != null) {
                // 接缝以选集原点为变换原点。
                int x = selection.originX();
                int z = selection.originZ();
                camera.transform(seamMatrix, x, z, width, height);
            }
            canvas.draw(visible, camera, width, height, roads, seamDraw, seamTransform);
            redraw = false;
            frame = next;
        }
        // Uploads and installs may have freed build budget.
        pumpBuilds();
        canvas.blit(graphics, mc, camera, width, height, bottom, partial);
    }

    /** 重建地形选集，并随之重建接缝。 */
    private void rebuildSelection(boolean overhead) {
        // The selection marks each slot's drawn bits from the resident slots.
        selection.update(viewport, lod, slots.values());
        // 释放已不再需要且未被选中绘制的地形瓦片。
        for (Slot slot : slots.values()) {
            // Kept while drawn even if unwanted, so coarser tiles keep covering gaps until
            // replacements arrive.
            if (slot.tile != null && !slot.key.overlay() && !wanted(slot) && slot.drawn.isEmpty()) {
                releaseResident(slot);
            }
        }
        releaseSeams();
        if (!overhead) {
            // 俯视时不建接缝。
            buildSeams();
        }
        selectionDirty = false;
    }

    private void buildSeams() {
        var mesh = selection.seams();
        int length = mesh.data.size();
        long bytes = (long) length * Integer.BYTES;
        // Nothing is built when there are no seam faces or the GPU budget is full; seamBytes stays
        // zero then.
        if (length == 0 || !gpu.reserve(bytes)) {
            return;
        }
        seamBytes = bytes;
        try {
            seamDraw = AtlasCanvas.allocate(length, mesh.faceCount(), 0);
            AtlasCanvas.upload(seamDraw.terrain(), mesh.data.elements(), 0, length);
        } catch (RuntimeException failed) {
            releaseSeams();
            LOG.debug("上传地图接缝失败", failed);
        }
    }

    /**
     * Safe to call when no seams exist, since seamBytes is then zero.
     */
    private void releaseSeams() {
        if (seamDraw != null) {
            seamDraw.close();
            seamDraw = null;
        }
        gpu.release(seamBytes);
        seamBytes = 0;
    }

    /**
     * Lanes share one per-frame word budget, previews first.
     */
    private void uploadReady() {
        int remaining = UPLOAD_WORDS;
        remaining = uploadLane(remaining, true, false);
        remaining = uploadLane(remaining, false, true);
        uploadLane(remaining, false, false);
    }

    /** 按每帧剩余字数分批上传一条车道中已就绪的瓦片。 */
    private int uploadLane(int remaining, boolean coarse, boolean overlay) {
        int uploads = 0;
        for (var pending = ready.iterator();
                pending.hasNext() && uploads < 8 && remaining >= 10;) {
            Slot slot = pending.next();
            if (preview(slot.key) != coarse || slot.key.overlay() != overlay) {
                continue;
            }
            var data = slot.ready;
            try {
                // When budget is short the prepared data is dropped and the key waits 40 ticks,
                // without doubling its backoff.
                if (!allocate(slot, data)) {
                    discardReady(slot);
                    pending.remove();
                    slot.retryAt = clock + 40;
                    continue;
                }
                // 地形按 8 字、道路按 10 字对齐分块。
                int terrain = Math.min(data.mesh().words().length - slot.terrainOffset,
                        Math.min(UPLOAD_CHUNK_WORDS, remaining) / AtlasMesh.WORDS_PER_FACE * AtlasMesh.WORDS_PER_FACE);
                int roads = Math.min(data.roads().length - slot.roadOffset,
                        (remaining - terrain) / AtlasRoadMesh.WORDS_PER_LINE * AtlasRoadMesh.WORDS_PER_LINE);
                AtlasCanvas.upload(slot.uploading.terrain(), data.mesh().words(),
                        slot.terrainOffset, terrain);
                AtlasCanvas.upload(slot.uploading.roads(), data.roads(), slot.roadOffset, roads);
                slot.terrainOffset += terrain;
                slot.roadOffset += roads;
                remaining -= terrain + roads;
                uploads++;
                // A tile becomes visible only when both arrays are fully uploaded; partial uploads
                // wait on the ready list.
                if (slot.terrainOffset == data.mesh().words().length
                        && slot.roadOffset == data.roads().length) {
                    install(slot, data);
                    pending.remove();
                }
            } catch (RuntimeException failed) {
                LOG.debug("上传地图瓦片失败 {}", slot.key, failed);
                discardReady(slot);
                pending.remove();
                retry(slot);
            }
        }
        return remaining;
    }

    private boolean allocate(Slot slot, AtlasTileCache.Prepared data) {
        // Already allocated on an earlier frame; only the remaining chunks are still to upload.
        if (slot.uploading != null) {
            return true;
        }
        long bytes = data.uploadBytes();
        long cpuBytes = data.decodedBytes();
        // 非粗瓦片须额外留出余量，保证粗瓦片始终有空间。
        long gpuReserve = SEAM_GPU_RESERVE + (preview(slot.key) ? 0 : COARSE_GPU_RESERVE);
        long cpuReserve = preview(slot.key) ? 0 : COARSE_CPU_RESERVE;
        // Headroom is checked but only the tile's own bytes are reserved; example: a 5 MiB detail
        // upload needs 18 MiB free on the GPU budget.
        if (!gpu.fits(bytes + gpuReserve) || !decoded.fits(cpuBytes + cpuReserve)) {
            return false;
        }
        gpu.reserve(bytes);
        decoded.reserve(cpuBytes);
        try {
            slot.uploading = AtlasCanvas.allocate(data.mesh().words().length,
                    data.mesh().opaqueFaces(), data.roads().length);
            return true;
        } catch (RuntimeException failure) {
            gpu.release(bytes);
            decoded.release(cpuBytes);
            throw failure;
        }
    }

    private void install(Slot slot, AtlasTileCache.Prepared data) {
        // Frees the previous draw and budgets before taking over the ones reserved in allocate.
        releaseResident(slot);
        slot.draw = slot.uploading;
        slot.uploading = null;
        slot.gpuBytes = data.uploadBytes();
        slot.decodedBytes = data.decodedBytes();
        slot.minY = data.mesh().minY();
        slot.maxY = data.mesh().maxY();
        slot.sections = data.mesh().sections();
        slot.coverage = data.mesh().coverage();
        slot.empty = !data.mesh().drawable();
        /* 空瓦片不保留 tile。 */
        slot.tile = slot.empty ? null : data.tile();
        slot.version = data.version();
        slot.next = data.version().refreshAt;
        // uploading was cleared above, so this releases only the work budget and offsets, not the
        // new draw.
        discardReady(slot);
        selectionDirty = true;
        redraw = true;
    }

    /**
     * GPU and decoded budgets are reserved only once uploading exists, so they are released only
     * in that case.
     */
    private void discardReady(Slot slot) {
        if (slot.uploading != null) {
            gpu.release(slot.ready.uploadBytes());
            decoded.release(slot.ready.decodedBytes());
            slot.uploading.close();
            slot.uploading = null;
        }
        work(slot).release(slot.readyBytes);
        slot.ready = null;
        slot.readyBytes = 0;
        slot.terrainOffset = 0;
        slot.roadOffset = 0;
    }

    /**
     * Keeps version and empty, so the slot can still report its revision when asked again.
     */
    private void releaseResident(Slot slot) {
        if (slot.draw != null) {
            slot.draw.close();
            slot.draw = null;
        }
        gpu.release(slot.gpuBytes);
        decoded.release(slot.decodedBytes);
        slot.gpuBytes = 0;
        slot.decodedBytes = 0;
        slot.tile = null;
        slot.sections = null;
        slot.coverage = null;
        slot.drawn.clear();
    }

    private static boolean onScreen(Slot slot, AtlasCamera camera, int width, int height) {
        return camera.onScreen(slot.key.minX(), slot.key.minZ(), slot.key.span(),
                slot.minY, slot.maxY, width, height);
    }

    AtlasTile at(int x, int z) {
        // Coordinates beyond ±30,000,000 return nothing; the long cast keeps Math.abs correct for
        // Integer.MIN_VALUE.
        if (Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000) {
            return null;
        }
        // 与渲染使用同一选集。
        return selection.at(x, z);
    }

    /**
     * Uses the last drawn visible list, so markers match what is on screen.
     */
    void forEachMarker(Consumer<AtlasTile.Marker> sink) {
        for (Slot slot : visible) {
            if (slot.key.overlay() && slot.tile != null) {
                slot.tile.markers.forEach(sink);
            }
        }
    }

    /** 把屏幕上给定点附近可见覆盖层瓦片中的道路逐条交给 sink。 */
    void forEachRoadNear(AtlasCamera camera, int width, int height, double x, double y,
            Consumer<AtlasTile.Line> sink) {
        for (Slot slot : visible) {
            if (!slot.key.overlay() || slot.tile == null) {
                continue;
            }
            // Example: with scale 2 and span 64, size is 2 * (48 + 1) + 8 = 106 pixels
            // horizontally; vertical reach mixes size and the tile's height range by tilt.
            double span = slot.key.span();
            double cx = slot.key.minX() + span * 0.5;
            double cz = slot.key.minZ() + span * 0.5;
            // 以瓦片中心的屏幕位置粗略裁剪。
            double size = camera.scale * (span * 0.75 + 1.0) + 8.0;
            double heightRange = size * Math.sin(camera.tilt())
                    + camera.scale * (slot.maxY - slot.minY) * 0.5 * Math.cos(camera.tilt());
            if (Math.abs(camera.screenX(cx, cz, width) - x) > size
                    || Math.abs(camera.screenY(cx, (slot.minY + slot.maxY) * 0.5, cz, height) - y)
                    > heightRange) {
                continue;
            }
            slot.tile.roads.forEach(sink);
        }
    }

    /**
     * Counts idle, unwanted, non-resident slots first, then removes them from the least recently
     * accessed end until at most 384 remain.
     */
    private void trimHistory() {
        int offscreen = 0;
        for (Slot slot : slots.values()) {
            if (!wanted(slot) && !slot.active() && slot.tile == null) {
                offscreen++;
            }
        }
        for (var history = slots.values().iterator();
                history.hasNext() && offscreen > MAX_IDLE_SLOTS;) {
            Slot slot = history.next();
            if (!wanted(slot) && !slot.active() && slot.tile == null) {
                history.remove();
                offscreen--;
            }
        }
    }

    @Override
    public void close() {
        // Set first so any finish already queued on the client returns right after releasing
        // budgets.
        closed = true;
        // A cancel packet is sent only while a connection exists; otherwise only local state is
        // reset.
        for (Slot slot : requests.values()) {
            if (Minecraft.getInstance().getConnection() != null) {
                cancelNetwork(slot);
            } else {
                resetRequest(slot);
            }
        }
        for (Slot slot : slots.values()) {
            if (slot.job != null) {
                slot.job.cancelled = true;
                slot.job = null;
            }
            releaseResident(slot);
        }
        // shutdownNow interrupts running builds; their queued finish calls still release budgets
        // but return early because closed is set.
        previewMeshes.shutdownNow();
        detailMeshes.shutdownNow();
        releaseSeams();
        ready.forEach(this::discardReady);
        ready.clear();
        arrivals.forEach(this::releaseArrival);
        arrivals.clear();
        canvas.close();
        slots.clear();
        cache.clear();
        requests.clear();
        regions.clear();
        coverageRequests.clear();
        visible.clear();
    }
}
