package net.syralia.roadweaver.generation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.RoadData;
import net.syralia.roadweaver.core.model.RoadSegmentPlacement;
import net.syralia.roadweaver.core.model.RoadSpan;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.core.model.StructureInfo;
import net.syralia.roadweaver.persistence.ConnectionListUpdater;
import net.syralia.roadweaver.persistence.StructureFileStorage;
import net.syralia.roadweaver.persistence.WorldDataProvider;
import net.syralia.roadweaver.persistence.api.RoadChangeNotifier;
import net.syralia.roadweaver.persistence.chunk.RoadFootprint;
import net.syralia.roadweaver.persistence.sharded.RoadShardStorage;
import net.syralia.roadweaver.planning.path.PlannedPathCache;
import net.syralia.roadweaver.postprocess.JunctionSlopeLimiter;
import net.syralia.roadweaver.util.PlanningUtils;
import net.syralia.roadweaver.worldgen.road.RoadSupports;
import net.syralia.roadweaver.worldgen.road.decoration.text.SignTextService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds planned roads into the world: along a connection's cached path it lays a road three
 * blocks wide, with the centre-line heights limited at the junctions, clears the space above,
 * supports it over gaps and puts a sign at each end. The road is saved, and its connection marked
 * COMPLETED. Queued roads are built a bounded number of centre-line points a tick.
 */
public final class RoadGenerationService {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    static final int WIDTH = 3;
    /** Most climb between centre-line points two apart. */
    static final int STEP_PER_TWO_SEGMENTS = 1;
    static final int POINTS_PER_TICK = 64;
    private static final int HEADROOM = 3;
    private static final Map<ServerLevel, Deque<Job>> QUEUES = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile boolean started;

    private RoadGenerationService() {
    }

    /** Starts building queued roads on ticks; a second call changes nothing. */
    public static void onServerStarted() {
        started = true;
    }

    public static void onServerStopping() {
        started = false;
        QUEUES.clear();
    }

    /** Builds up to {@link #POINTS_PER_TICK} centre-line points of the queued roads. */
    public static void tick(ServerLevel level) {
        if (!started) return;
        Deque<Job> queue = QUEUES.get(level);
        for (int budget = POINTS_PER_TICK; queue != null && budget > 0; ) {
            Job job;
            synchronized (queue) {
                job = queue.peek();
            }
            if (job == null) return;
            budget -= job.build(budget);
            if (job.done()) {
                synchronized (queue) {
                    queue.poll();
                }
                job.finish();
            }
        }
    }

    /**
     * Queues the connection's road when its path is cached and it is not queued yet, and marks the
     * connection GENERATING until it is built; false otherwise.
     */
    public static boolean enqueue(ServerLevel level, StructureConnection connection) {
        Job job = job(level, connection);
        if (job == null) return false;
        Deque<Job> queue = QUEUES.computeIfAbsent(level, key -> new ArrayDeque<>());
        synchronized (queue) {
            if (queue.stream().anyMatch(known -> PlanningUtils.sameEdge(known.connection, connection))) return false;
            queue.add(job);
        }
        ConnectionListUpdater.transition(level, connection, ConnectionStatus.GENERATING, ConnectionStatus.PLANNED);
        RoadChangeNotifier.plansInvalidated(level);
        return true;
    }

    public static boolean idle(ServerLevel level) {
        Deque<Job> queue = QUEUES.get(level);
        return queue == null || queue.isEmpty();
    }

    /** Builds every PLANNED connection with a cached path now; returns the blocks placed. */
    public static int buildPlanned(ServerLevel level) {
        int blocks = 0;
        List<StructureConnection> saved = WorldDataProvider.getInstance().getStructureConnections(level);
        for (StructureConnection connection : saved == null ? List.<StructureConnection>of() : saved) {
            Job job = connection.status() == ConnectionStatus.PLANNED ? job(level, connection) : null;
            if (job == null) continue;
            job.build(Integer.MAX_VALUE);
            job.finish();
            blocks += job.blocks;
        }
        return blocks;
    }

    private static Job job(ServerLevel level, StructureConnection connection) {
        if (connection.settings() == null) return null;
        return PlannedPathCache.find(level, TerrainSamplingMode.SEED_PREDICTION, connection.settings().generation().pathfinding(),
                connection).filter(path -> path.size() >= 2).map(path -> new Job(level, connection, path)).orElse(null);
    }

    private static final class Job {
        final ServerLevel level;
        final StructureConnection connection;
        final List<BlockPos> path;
        final int[] heights;
        /** The columns each centre-line point paves: those of its brush no nearer point claims. */
        final List<List<int[]>> columns = new ArrayList<>();
        final List<BlockState> surfaces = new ArrayList<>();
        int next;
        int blocks;

        Job(ServerLevel level, StructureConnection connection, List<BlockPos> path) {
            this.level = level;
            this.connection = connection;
            this.path = path;
            // The road surface replaces the top block; its ends keep the ground's height.
            heights = path.stream().mapToInt(p -> p.getY() - 1).toArray();
            boolean[] fixed = new boolean[heights.length];
            fixed[0] = true;
            fixed[fixed.length - 1] = true;
            JunctionSlopeLimiter.limit(heights, fixed, STEP_PER_TWO_SEGMENTS);
            for (BlockPos p : path) surfaces.add(level.getBlockState(p.below()));
            // A column gets one height, from the nearest centre point (the earlier on a tie), so
            // that overlapping brushes do not cut into each other.
            Map<Long, int[]> owners = new HashMap<>();
            for (int i = 0; i < path.size(); i++) {
                columns.add(new ArrayList<>());
                for (int dx = -WIDTH / 2; dx <= WIDTH / 2; dx++) {
                    for (int dz = -WIDTH / 2; dz <= WIDTH / 2; dz++) {
                        long column = PlanningUtils.pos2dKey(new BlockPos(path.get(i).getX() + dx, 0, path.get(i).getZ() + dz));
                        int[] owner = owners.get(column);
                        if (owner == null || dx * dx + dz * dz < owner[1]) owners.put(column, new int[] {i, dx * dx + dz * dz});
                    }
                }
            }
            owners.forEach((column, owner) -> columns.get(owner[0]).add(new int[] {(int) (column >> 32), (int) (long) column}));
        }

        boolean done() {
            return next >= path.size();
        }

        /** Lays up to budget centre-line points; returns how many it laid. */
        int build(int budget) {
            boolean stone = RoadSupports.isStoneRoad(surfaces);
            BlockState road = (stone ? Blocks.COBBLESTONE : Blocks.DIRT_PATH).defaultBlockState();
            int laid = 0;
            for (; laid < budget && !done(); laid++, next++) {
                for (int[] column : columns.get(next)) {
                    BlockPos surface = new BlockPos(column[0], heights[next], column[1]);
                    if (level.setBlock(surface, road, 3)) blocks++;
                    // The space above is cleared, except where another road runs.
                    for (int up = 1; up <= HEADROOM; up++) {
                        BlockPos above = surface.atY(surface.getY() + up);
                        BlockState there = level.getBlockState(above);
                        if (!there.isAir() && !there.is(Blocks.DIRT_PATH) && !there.is(Blocks.COBBLESTONE)
                                && level.setBlock(above, Blocks.AIR.defaultBlockState(), 3)) {
                            blocks++;
                        }
                    }
                    RoadSupports.support(level, surface, stone);
                }
            }
            return laid;
        }

        /** Saves the road, marks its connection COMPLETED and signs both ends. */
        void finish() {
            List<RoadSegmentPlacement> segments = new ArrayList<>();
            List<Integer> targetY = new ArrayList<>();
            List<RoadSpan> spans = new ArrayList<>();
            int waterFrom = -1;
            for (int i = 0; i < path.size(); i++) {
                BlockPos centre = path.get(i).atY(heights[i] + 1);
                segments.add(new RoadSegmentPlacement(centre));
                targetY.add(heights[i] + 1);
                boolean water = !surfaces.get(i).getFluidState().isEmpty();
                if (water && waterFrom < 0) waterFrom = i;
                if ((!water || i == path.size() - 1) && waterFrom >= 0) {
                    spans.add(new RoadSpan(segments.get(waterFrom).middlePos(), segments.get(water ? i : i - 1).middlePos(), RoadSpan.Type.BRIDGE));
                    waterFrom = -1;
                }
            }
            RoadData road = new RoadData(PlanningUtils.pos2dKey(connection.from()), PlanningUtils.pos2dKey(connection.to()),
                    segments, spans, targetY, WIDTH);
            RoadShardStorage.add(level, road);
            RoadChangeNotifier.chunksChanged(level, RoadFootprint.from(road).chunkKeys());
            ConnectionListUpdater.transition(level, connection, ConnectionStatus.COMPLETED,
                    ConnectionStatus.PLANNED, ConnectionStatus.GENERATING);
            // Its straight planned line leaves every tile that drew it, not only those the road crosses.
            RoadChangeNotifier.plansInvalidated(level);
            sign(segments.getFirst().middlePos(), segments.get(1).middlePos(), connection.to(), segments.size());
            sign(segments.getLast().middlePos(), segments.get(segments.size() - 2).middlePos(), connection.from(), segments.size());
            LOGGER.info("道路已建成 {} → {} segments={} blocks={}", connection.from().toShortString(),
                    connection.to().toShortString(), segments.size(), blocks);
        }

        /** A sign post beside the road end, away from the road's direction, naming the other end. */
        private void sign(BlockPos end, BlockPos inward, BlockPos destination, int length) {
            int sideX = inward.getZ() != end.getZ() ? WIDTH / 2 + 1 : 0, sideZ = sideX == 0 ? WIDTH / 2 + 1 : 0;
            BlockPos post = new BlockPos(end.getX() + sideX, end.getY(), end.getZ() + sideZ);
            level.setBlock(post, Blocks.OAK_SIGN.defaultBlockState(), 3);
            String name = "";
            for (StructureInfo info : StructureFileStorage.getStructureSnapshot(level).locations().structureInfos()) {
                if (info != null && info.pos().getX() == destination.getX() && info.pos().getZ() == destination.getZ()) {
                    name = info.structureId().substring(info.structureId().indexOf(':') + 1);
                }
            }
            SignTextService.queue(level, post, List.of("→ " + name, length + " m",
                    destination.getX() + ", " + destination.getZ()));
        }
    }
}
