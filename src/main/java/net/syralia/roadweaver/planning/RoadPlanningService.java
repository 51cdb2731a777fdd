package net.syralia.roadweaver.planning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.ModConfig;
import net.syralia.roadweaver.config.RoadTaskSettings;
import net.syralia.roadweaver.config.structure.StructureDiscoveryService;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.core.model.StructureInfo;
import net.syralia.roadweaver.persistence.ConnectionListUpdater;
import net.syralia.roadweaver.persistence.StructureFileStorage;
import net.syralia.roadweaver.persistence.WorldDataProvider;
import net.syralia.roadweaver.persistence.api.RoadChangeNotifier;
import net.syralia.roadweaver.planning.path.PlannedPathCache;
import net.syralia.roadweaver.planning.pipeline.SeedRoadPlanning;
import net.syralia.roadweaver.util.PlanningUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans the road network: over a region it discovers the structures, lets the configured planner
 * choose the edges, saves the new ones as PLANNED, predicts the terrain from the seed, searches a
 * path per edge and resolves it on accurate terrain, caches the paths found and marks the others
 * FAILED. Background plans run one at a time on the planning thread. Planning is off while the new
 * road generation is disabled.
 */
public final class RoadPlanningService {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /** Edge of the square cells players plan as they move; each cell is planned once per run. */
    static final int CELL = 1024;
    /** Terrain kept around the structures so that paths may swing around obstacles. */
    static final int MARGIN = 64;

    private static final Map<ServerLevel, Set<Long>> PLANNED_CELLS = Collections.synchronizedMap(new WeakHashMap<>());
    private static ExecutorService executor;

    private RoadPlanningService() {
    }

    private static synchronized CompletableFuture<Void> submit(String what, Runnable task) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("RoadWeaver planning").factory());
        }
        return CompletableFuture.runAsync(task, executor).whenComplete((ignored, failure) -> {
            // A plan cancelled by a stopping server is no failure.
            if (failure != null && !(failure.getCause() instanceof java.util.concurrent.CancellationException)) {
                LOGGER.warn("道路规划失败: {}", what, failure);
            }
        });
    }

    private static boolean enabled() {
        return ConfigService.get().experimental().enabled();
    }

    private static RegionPlan capture(int minX, int minZ, int maxX, int maxZ) {
        return RegionPlan.capture(minX, minZ, maxX, maxZ, ConfigService.get(), true);
    }

    /** Re-searches, in the background, the saved PLANNED or GENERATING connections whose path is not cached. */
    public static CompletableFuture<Void> resumePending(ServerLevel level) {
        List<StructureConnection> saved = WorldDataProvider.getInstance().getStructureConnections(level);
        if (!enabled() || saved == null) return CompletableFuture.completedFuture(null);
        ModConfig config = ConfigService.get();
        Map<String, List<StructureConnection>> pending = new LinkedHashMap<>();
        for (StructureConnection connection : saved) {
            if (connection == null || connection.status() != ConnectionStatus.PLANNED
                    && connection.status() != ConnectionStatus.GENERATING) continue;
            RoadTaskSettings settings = connection.settings() != null ? connection.settings() : RoadTaskSettings.capture(config, true);
            if (PlannedPathCache.find(level, TerrainSamplingMode.SEED_PREDICTION, settings.generation().pathfinding(), connection).isEmpty()) {
                pending.computeIfAbsent(new Gson().toJson(settings), key -> new ArrayList<>()).add(connection.withSettings(settings));
            }
        }
        if (pending.isEmpty()) return CompletableFuture.completedFuture(null);
        return submit("resume", () -> pending.values().forEach(edges -> {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (StructureConnection edge : edges) {
                for (BlockPos end : List.of(edge.from(), edge.to())) {
                    minX = Math.min(minX, end.getX());
                    minZ = Math.min(minZ, end.getZ());
                    maxX = Math.max(maxX, end.getX());
                    maxZ = Math.max(maxZ, end.getZ());
                }
            }
            RegionPlan plan = new RegionPlan(minX - MARGIN, minZ - MARGIN, maxX + MARGIN, maxZ + MARGIN,
                    config.experimental().planning().planningAlgorithm(), edges.getFirst().settings());
            SeedRoadPlanning.prepareMissing(level, plan);
            searchAndRecord(level, plan, edges, false);
        }));
    }

    /** Runs {@link #planInitial} on the planning thread. */
    public static CompletableFuture<Void> initialPlanAsync(ServerLevel level) {
        return submit("initial", () -> planInitial(level));
    }

    /** Plans the area around the world spawn, reporting to the initial generation's progress. */
    public static void planInitial(ServerLevel level) {
        if (!enabled()) return;
        BlockPos center = StructureDiscoveryService.spawn(level);
        int radius = StructureDiscoveryService.SPAWN_RADIUS + MARGIN;
        plan(level, capture(center.getX() - radius, center.getZ() - radius, center.getX() + radius, center.getZ() + radius), true);
    }

    /** Plans, in the background, the cell the player stands in the first time a player enters it; null otherwise. */
    public static CompletableFuture<Void> planAroundPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        int cellX = Math.floorDiv(pos.getX(), CELL), cellZ = Math.floorDiv(pos.getZ(), CELL);
        Set<Long> cells = PLANNED_CELLS.computeIfAbsent(level, key -> Collections.synchronizedSet(new HashSet<>()));
        if (!enabled() || !cells.add(PlanningUtils.pos2dKey(new BlockPos(cellX, 0, cellZ)))) return null;
        // The plan reaches half a cell into the neighbours, so the new structures join those already there.
        RegionPlan plan = capture(cellX * CELL - CELL / 2, cellZ * CELL - CELL / 2,
                cellX * CELL + CELL + CELL / 2 - 1, cellZ * CELL + CELL + CELL / 2 - 1);
        return submit("player " + player.getName(), () -> plan(level, plan, false));
    }

    /** Stops the planning thread and forgets the cells planned in this run. */
    public static synchronized void resetAll() {
        if (executor != null) executor.shutdownNow();
        executor = null;
        PLANNED_CELLS.clear();
    }

    /** Plans the region and returns the new edges with their outcome; edges already saved are kept as they are. */
    static List<StructureConnection> plan(ServerLevel level, RegionPlan plan, boolean initial) {
        int minX = plan.minX() + MARGIN, minZ = plan.minZ() + MARGIN, maxX = plan.maxX() - MARGIN, maxZ = plan.maxZ() - MARGIN;
        StructureDiscoveryService.discoverArea(level, minX, minZ, maxX, maxZ);
        List<BlockPos> structures = new ArrayList<>();
        for (StructureInfo info : StructureFileStorage.getStructureSnapshot(level).locations().structureInfos()) {
            BlockPos pos = info == null ? null : info.pos();
            if (pos != null && pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ) {
                structures.add(pos);
            }
        }
        List<StructureConnection> edges = NetworkPlannerFactory.create(plan.algorithm()).plan(structures).stream()
                .map(edge -> edge.withSettings(plan.settings())).toList();
        List<StructureConnection> fresh = Objects.requireNonNullElse(ConnectionListUpdater.update(level, saved -> {
            List<StructureConnection> added = new ArrayList<>();
            for (StructureConnection edge : edges) {
                if (saved.stream().noneMatch(known -> known != null && PlanningUtils.sameEdge(known, edge))) {
                    saved.add(edge);
                    added.add(edge);
                }
            }
            return added.isEmpty() ? Optional.empty() : Optional.of(added);
        }), List.of());
        LOGGER.info("道路规划 structures={} edges={} new={} algorithm={}", structures.size(), edges.size(), fresh.size(), plan.algorithm());
        if (fresh.isEmpty()) return List.of();
        RoadChangeNotifier.plansInvalidated(level);
        SeedRoadPlanning.prepare(level, plan, initial);
        return searchAndRecord(level, plan, fresh, initial);
    }

    private static List<StructureConnection> searchAndRecord(ServerLevel level, RegionPlan plan,
                                                             List<StructureConnection> edges, boolean initial) {
        List<StructureConnection> results = SeedRoadPlanning.search(level, plan, edges, initial);
        for (StructureConnection result : results) {
            if (result.status() == ConnectionStatus.FAILED) {
                ConnectionListUpdater.transition(level, result, ConnectionStatus.FAILED,
                        ConnectionStatus.PLANNED, ConnectionStatus.GENERATING);
            }
        }
        RoadChangeNotifier.plansInvalidated(level);
        return results;
    }
}
