/*
 * Builds what one player may see on the atlas. read fills a tile from coarse level data and
 * samples, copies explored chunk surfaces into full-detail tiles, and then adds overlays. coverage
 * builds the matching cell mask for a whole region. Both use one overlay pass that walks structure
 * markers, stored roads and unfinished connections in an area, and hands each visible one to a
 * marker or segment callback. Visibility decides what counts as seen. Road polylines are prepared
 * once and cached per road instance.
 */
package net.syralia.roadweaver.map.atlas;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.RoadData;
import net.syralia.roadweaver.core.model.RoadSegmentPlacement;
import net.syralia.roadweaver.core.model.RoadSpan;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.core.model.StructureInfo;
import net.syralia.roadweaver.map.data.MapConnectionCollector;
import net.syralia.roadweaver.persistence.StructureFileStorage;
import net.syralia.roadweaver.persistence.chunk.RoadFootprint;
import net.syralia.roadweaver.persistence.sharded.RoadShardStorage;
import net.syralia.roadweaver.util.PlanningUtils;

final class AtlasLayers {
    /**
     * Weak keys compare by identity, and an entry goes away once its RoadData is no longer
     * strongly reachable; at most 512 prepared roads are kept.
     */
    private static final Cache<RoadData, RoadView> ROAD_LINES = CacheBuilder.newBuilder()
        .weakKeys()
        .maximumSize(512L)
        .build();

    /**
     * legacyChunks holds footprint chunk keys only for roads without an owner pair; for all other
     * roads it is empty.
     */
    private record RoadView(List<AtlasTile.Line> lines, Iterable<Long> legacyChunks) {}

    /**
     * Answers whether the chunk at chunk coordinates x, z counts as explored for the viewer.
     */
    @FunctionalInterface
    interface Explored {
        boolean contains(int x, int z);
    }

    /**
     * If the samples already fill every cell, the mask is returned without the exploration and
     * overlay passes. Otherwise each visible marker marks its own cell, and each road or
     * connection line marks every cell its bounding box touches.
     */
    static long[] coverage(AtlasWorld world, UUID player, AtlasCoverage.Key key) {
        AtlasCoverage coverage = new AtlasCoverage(key);
        world.samples.addCoverage(coverage);
        if (coverage.isFull()) return coverage.mask;
        world.exploration.addCoverage(player, coverage);
        overlays(world, player, key.minX(), key.minZ(), AtlasCoverage.SIZE,
            (info, source) -> {
                BlockPos pos = info.pos();
                coverage.addArea(pos.getX(), pos.getZ(), pos.getX(), pos.getZ());
            },
            (line, drape) -> addCoverage(coverage, line.x(), line.z(), line.bx(), line.bz()));
        return coverage.mask;
    }

    private static void addCoverage(AtlasCoverage coverage, int ax, int az, int bx, int bz) {
        // The box is widened one block toward negative x and z, so a line that starts on the first
        // block of a cell also marks the cell before it.
        coverage.addArea(Math.min(ax, bx) - 1, Math.min(az, bz) - 1, Math.max(ax, bx), Math.max(az, bz));
    }

    /**
     * A cancelled read still returns the tile filled so far. Coarse tiles start from level data
     * and then samples. FULL tiles add explored surfaces on top of the samples. Overlays come
     * last, and only when the key asks for them.
     */
    static AtlasTile read(AtlasWorld world, UUID player, AtlasTile.Key key, long explored, BooleanSupplier cancelled) {
        AtlasTile tile = new AtlasTile(key);
        if (key.lod() != AtlasLod.FULL) world.lod.fill(tile, player);
        if (cancelled.getAsBoolean()) return tile;
        world.samples.fill(tile);
        if (key.lod() == AtlasLod.FULL) addExplored(world, tile, explored, cancelled);
        if (key.overlay() && !cancelled.getAsBoolean()) addOverlays(world, player, tile);
        return tile;
    }

    private static void addOverlays(AtlasWorld world, UUID player, AtlasTile tile) {
        AtlasTile.Key key = tile.key;
        overlays(world, player, key.minX(), key.minZ(), key.span(),
            (info, source) -> {
                // Markers stop at 4096 per tile. Source 1 is treated as manual and any other
                // source as predicted.
                if (tile.markers.size() >= 4096) return;
                BlockPos pos = info.pos();
                boolean manual = source == 1;
                tile.markers.add(new AtlasTile.Marker(
                    pos.getX(), markerHeight(tile, info, manual), pos.getZ(),
                    info.structureId() == null ? "unknown" : info.structureId(),
                    manual ? "manual" : "predicted"));
            },
            (line, drape) -> addSegment(tile, line, drape));
    }

    /**
     * Only the first structure at the target's x and z whose id shows an icon decides the answer;
     * height is not compared.
     */
    static boolean hasVisibleMarker(AtlasWorld world, UUID player, BlockPos target) {
        StructureFileStorage.StructureSnapshot structures = StructureFileStorage.getStructureSnapshot(world.level());
        for (StructureInfo info : structures.locations().structureInfos()) {
            if (info == null || info.pos() == null
                    || info.pos().getX() != target.getX()
                    || info.pos().getZ() != target.getZ()
                    || !AtlasTile.Marker.showsIcon(info.structureId())) continue;
            Visibility visibility = new Visibility(structures.sources(), (x, z) -> world.permitsSurface(player, x, z));
            return visibility.endpoint(PlanningUtils.pos2dKey(target));
        }
        return false;
    }

    private static void overlays(AtlasWorld world, UUID player, int minX, int minZ, int size,
                                 BiConsumer<StructureInfo, Integer> marker,
                                 BiConsumer<AtlasTile.Line, Boolean> segment) {
        ServerLevel level = world.level();
        int maxX = minX + size;
        int maxZ = minZ + size;
        StructureFileStorage.StructureSnapshot structures = StructureFileStorage.getStructureSnapshot(level);
        Visibility visibility = new Visibility(structures.sources(), (x, z) -> world.permitsSurface(player, x, z));
        for (StructureInfo info : structures.locations().structureInfos()) {
            if (info == null || info.pos() == null) continue;
            BlockPos pos = info.pos();
            // Markers use a half-open box, so a marker on the far edge belongs only to the next
            // area.
            if (pos.getX() >= minX && pos.getX() < maxX && pos.getZ() >= minZ
                    && pos.getZ() < maxZ
                    && visibility.endpoint(PlanningUtils.pos2dKey(pos))) marker.accept(info, structures.sourceAt(pos));
        }
        for (RoadData road : RoadShardStorage.queryRect(level, minX, minZ, maxX, maxZ)) {
            // A road with two owners needs both owner positions visible. A road without that pair
            // is checked against its footprint instead, and the footprint comes from the prepared
            // view, which is why the cache lookup sits between the two tests.
            if (road.hasOwnerPair() && (!visibility.endpoint(road.ownerA2dKey()) || !visibility.endpoint(road.ownerB2dKey()))) continue;
            RoadView view = ROAD_LINES.asMap().computeIfAbsent(road, AtlasLayers::prepareRoad);
            if (!road.hasOwnerPair() && !visibility.legacy(road, view.legacyChunks())) continue;
            for (AtlasTile.Line line : view.lines()) segment.accept(line, false);
        }
        for (StructureConnection connection : MapConnectionCollector.collect(level, minX, minZ, maxX, maxZ)) {
            BlockPos from = connection.from();
            BlockPos to = connection.to();
            // Completed connections are left out. The rest are drawn as width-1 lines named after
            // their lowercase status, with phase 0, and draped on the terrain.
            if (connection.status() != ConnectionStatus.COMPLETED
                    && visibility.endpoint(PlanningUtils.pos2dKey(from))
                    && visibility.endpoint(PlanningUtils.pos2dKey(to))) {
                segment.accept(line(from, to, 1, connection.status().name().toLowerCase(Locale.ROOT), 0.0F), true);
            }
        }
    }

    /**
     * A new instance is built for each overlay pass, and it memoizes chunk answers, so each chunk
     * is checked for exploration only once per pass.
     */
    static final class Visibility {
        /**
         * Maps packed block x,z keys to a structure source. Source 0 counts as visible without any
         * exploration.
         */
        private final Map<Long, Integer> sources;
        private final Explored explored;
        private final Long2BooleanOpenHashMap chunks = new Long2BooleanOpenHashMap();

        Visibility(Map<Long, Integer> sources, Explored explored) {
            this.sources = sources;
            this.explored = explored;
        }

        private boolean explored(int x, int z) {
            return chunks.computeIfAbsent(
                ChunkPos.pack(x, z),
                key -> explored.contains(ChunkPos.getX(key), ChunkPos.getZ(key)));
        }

        /**
         * Block x is read from the high 32 bits and z from the low bits, each shifted down by 4 to
         * chunk coordinates; a block at (-1, 40) checks chunk (-1, 2).
         */
        boolean endpoint(long key) {
            return sources.getOrDefault(key, -1) == 0
                || explored((int) (key >> 32) >> 4, (int) key >> 4);
        }

        boolean legacy(RoadData road, Iterable<Long> footprint) {
            // Long.MIN_VALUE marks a missing owner and is skipped. Every owner that is present
            // must be visible, and then every footprint chunk must be explored; an empty footprint
            // passes.
            if (road.ownerA2dKey() != Long.MIN_VALUE && !endpoint(road.ownerA2dKey())
                    || road.ownerB2dKey() != Long.MIN_VALUE && !endpoint(road.ownerB2dKey())) return false;
            for (long key : footprint) {
                if (!explored((int) (key >> 32), (int) key)) return false;
            }
            return true;
        }
    }

    /**
     * Reads a 6 by 6 chunk window: the tile's 4 by 4 chunks plus a ring one chunk wide. explored
     * has one bit per window chunk, in row-major order from the north-west ring corner, so tile
     * chunk (0, 0) is bit 7.
     */
    private static void addExplored(AtlasWorld world, AtlasTile tile, long explored, BooleanSupplier cancelled) {
        int baseX = tile.key.minX() >> 4;
        int baseZ = tile.key.minZ() >> 4;
        int chunks = 4;
        int width = chunks + 2;
        SurfaceSnapshot[] snapshots = new SurfaceSnapshot[width * width];
        for (int cz = -1; cz <= chunks; cz++) for (int cx = -1; cx <= chunks; cx++) {
            if (cancelled.getAsBoolean()) return;
            int index = cx + 1 + (cz + 1) * width;
            if ((explored & 1L << index) == 0L) continue;
            int chunkX = baseX + cx;
            int chunkZ = baseZ + cz;
            boolean interior = cx >= 0 && cz >= 0 && cx < chunks && cz < chunks;
            SurfaceSnapshot snapshot = world.readExploredSurface(chunkX, chunkZ, interior);
            // A missing surface leaves its columns untouched. Only an interior chunk that is
            // observed marks the tile as still awaiting surface data.
            if (snapshot == null) {
                tile.awaitingSurface |= interior && world.isObserved(chunkX, chunkZ);
                continue;
            }
            snapshots[index] = snapshot;
            int x0 = cx * 16;
            int z0 = cz * 16;
            // Copies only the part of the chunk that falls in the tile's -1..64 column range, so a
            // ring chunk adds a single edge row or column; chunk cx = -1 gives only x = -1.
            for (int z = Math.max(-1, z0); z < Math.min(65, z0 + 16); z++) {
                for (int x = Math.max(-1, x0); x < Math.min(65, x0 + 16); x++) {
                    int col = x - x0 + (z - z0) * 16;
                    tile.set(AtlasTile.index(x, z), snapshot.floor[col], snapshot.top[col], snapshot.colors[col], 3, 1);
                }
            }
        }
        SurfaceSnapshot[] neighbors = new SurfaceSnapshot[4];
        // This second pass runs after every snapshot is loaded, so each interior chunk's detail
        // can see its four neighbours. A neighbour is null where that chunk was skipped or
        // missing. The neighbour array is reused from chunk to chunk.
        for (int cz = 0; cz < chunks; cz++) for (int cx = 0; cx < chunks; cx++) {
            if (cancelled.getAsBoolean()) return;
            int i = cx + 1 + (cz + 1) * width;
            if (snapshots[i] == null) continue;
            neighbors[Direction.NORTH.get2DDataValue()] = snapshots[i - width];
            neighbors[Direction.SOUTH.get2DDataValue()] = snapshots[i + width];
            neighbors[Direction.WEST.get2DDataValue()] = snapshots[i - 1];
            neighbors[Direction.EAST.get2DDataValue()] = snapshots[i + 1];
            tile.details[cx + cz * chunks] = snapshots[i].visible(tile, cx * 16, cz * 16, neighbors);
        }
    }

    private static RoadView prepareRoad(RoadData road) {
        List<RoadSegmentPlacement> segments = road.roadSegmentList();
        // Fewer than two points make no line, and no footprint is computed.
        if (segments.size() < 2) return new RoadView(List.of(), List.of());
        String[] spans = new String[segments.size()];
        if (!road.spans().isEmpty()) {
            Map<Long, Integer> indices = new HashMap<>();
            // If a middle position repeats, it keeps its last index. A span whose ends match no
            // segment is ignored. Later spans overwrite earlier ones over the inclusive index
            // range between their ends.
            for (int i = 0; i < segments.size(); ++i) indices.put(segments.get(i).middlePos().asLong(), i);
            for (RoadSpan span : road.spans()) {
                Integer a = indices.get(span.start().asLong());
                Integer b = indices.get(span.end().asLong());
                if (a != null && b != null) Arrays.fill(spans, Math.min(a, b), Math.max(a, b) + 1, span.type().name().toLowerCase(Locale.ROOT));
            }
        }
        List<AtlasTile.Line> result = new ArrayList<>(segments.size() - 1);
        // Target heights replace Y only when there is exactly one per segment.
        boolean targetHeights = road.targetY().size() == segments.size();
        int width = Math.max(1, road.width());
        BlockPos prev = null;
        String prevKind = null;
        float phase = 0.0F;
        for (int i = 0; i < segments.size(); ++i) {
            BlockPos pos = segments.get(i).middlePos();
            if (targetHeights) pos = new BlockPos(pos.getX(), road.targetY().get(i), pos.getZ());
            if (prev != null) {
                // The line from point i - 1 to point i takes the kind of point i. Phase carries
                // length along a run of one kind and restarts at 0 when the kind changes: two road
                // lines of length 3 and 4 get 0..3 and 3..7, and a following line of another kind
                // starts again at 0.
                String kind = spans[i] == null ? "road" : spans[i];
                if (!kind.equals(prevKind)) phase = 0.0F;
                AtlasTile.Line line = line(prev, pos, width, kind, phase);
                result.add(line);
                phase = line.endDistance();
                prevKind = kind;
            }
            prev = pos;
        }
        return new RoadView(List.copyOf(result), road.hasOwnerPair() ? List.of() : RoadFootprint.from(road).chunkKeys());
    }

    private static AtlasTile.Line line(BlockPos a, BlockPos b, int width, String kind, float phase) {
        // Length is measured in 3D: from (0,0,0) to (3,0,4) with phase 2, the line ends at 7.
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double dz = b.getZ() - a.getZ();
        return new AtlasTile.Line(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ(), width, kind,
            phase, phase + (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    private static int height(AtlasTile tile, BlockPos pos) {
        AtlasTile.Key key = tile.key;
        // Clamps the position into the tile's column range, which reaches one block past each
        // edge. It uses the surface height where the column has data, and the position's own Y
        // where source is 0.
        int x = Math.clamp(pos.getX(), key.minX() - 1, key.minX() + key.span());
        int z = Math.clamp(pos.getZ(), key.minZ() - 1, key.minZ() + key.span());
        int i = tile.columnAt(x, z);
        return tile.source[i] == 0 ? pos.getY() : tile.surface[i];
    }

    static int markerHeight(AtlasTile tile, StructureInfo info, boolean manual) {
        BlockPos pos = info.pos();
        // 无 anchorY 的历史数据用 pos.Y==0 作为空值；真实地面 0 不应被误认为“未记录”。
        if (manual && (info.hasAnchorY() || pos.getY() != 0)) return pos.getY();
        return height(tile, pos);
    }

    private static void addSegment(AtlasTile tile, AtlasTile.Line line, boolean drape) {
        // Roads stop at 16384 lines per tile. A line lying wholly on the max x or max z edge is
        // left to the neighbouring tile, which accepts it on its min edge.
        if (tile.roads.size() >= 16384) return;
        AtlasTile.Key key = tile.key;
        int ax = line.x(), az = line.z(), bx = line.bx(), bz = line.bz();
        int minX = key.minX(), minZ = key.minZ(), maxX = minX + key.span(), maxZ = minZ + key.span();
        if (ax == maxX && bx == maxX || az == maxZ && bz == maxZ) return;
        // 线段包围盒与瓦片不相交时直接跳过。
        if (Math.min(ax, bx) > maxX || Math.max(ax, bx) < minX
                || Math.min(az, bz) > maxZ || Math.max(az, bz) < minZ) return;
        // A plain line fully inside the tile, edges included, keeps its original endpoints and
        // heights. Draped lines always go through clipping, so their heights come from the tile.
        if (!drape && ax >= minX && ax <= maxX
                && bx >= minX && bx <= maxX
                && az >= minZ && az <= maxZ
                && bz >= minZ && bz <= maxZ) {
            tile.roads.add(line);
            return;
        }
        int dx = bx - ax;
        int dz = bz - az;
        // Clips parametrically (Liang–Barsky) to the closed tile box. A line from x 0 to x 100 at
        // fixed z, clipped to a tile spanning 64 to 128, gets t = 0.64..1: it starts at x 64 and
        // its distance 0..100 becomes 64..100. A line that meets the box in only one point is
        // dropped.
        double[] t = {0.0, 1.0};
        if (!clip(-dx, ax - minX, t) || !clip(dx, maxX - ax, t)
                || !clip(-dz, az - minZ, t) || !clip(dz, maxZ - az, t)
                || t[0] >= t[1]) return;
        BlockPos start = point(line, t[0]);
        BlockPos end = point(line, t[1]);
        int y = drape ? height(tile, start) : start.getY();
        int by = drape ? height(tile, end) : end.getY();
        float distance = line.endDistance() - line.distance();
        tile.roads.add(new AtlasTile.Line(start.getX(), y, start.getZ(), end.getX(), by, end.getZ(),
            line.width(), line.kind(), line.distance() + (float) (distance * t[0]),
            line.distance() + (float) (distance * t[1])));
    }

    private static boolean clip(int p, int q, double[] t) {
        // p of 0 means the line runs parallel to this edge, so it is kept only if it lies on the
        // inner side. A negative p enters the box and raises the start; a positive p leaves it and
        // lowers the end.
        if (p == 0) return q >= 0;
        double r = (double) q / p;
        if (p < 0) t[0] = Math.max(t[0], r);
        else t[1] = Math.min(t[1], r);
        return t[0] <= t[1];
    }

    private static BlockPos point(AtlasTile.Line line, double t) {
        // Interpolates linearly and rounds each coordinate to a whole block.
        return new BlockPos((int) Math.round(line.x() + (line.bx() - line.x()) * t),
            (int) Math.round(line.y() + (line.by() - line.y()) * t),
            (int) Math.round(line.z() + (line.bz() - line.z()) * t));
    }

    private AtlasLayers() {}
}
