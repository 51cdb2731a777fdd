/*
 * Drives seed-mode road planning with blocking calls: prepare samples predicted terrain over a
 * plan's whole inclusive bounds, prepareMissing fills only the gaps in those bounds, and search
 * walks each connection over a predicted terrain field and then searches it again on accurate
 * corridor terrain. Each terrain preparation waits on the service's future through awaitTerrain,
 * and after a successful wait recordBackend notes the backend on the seed-prediction sampling
 * session. When the initial flag is set, stages, sample counts and path counts are reported to
 * InitialGenerationProgressTracker. search registers each resolved path in PlannedPathCache and
 * returns the edges in input order, with unresolved ones marked failed.
 */
package net.syralia.roadweaver.planning.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.planning.RegionPlan;
import net.syralia.roadweaver.planning.path.PlannedPathCache;
import net.syralia.roadweaver.planning.path.RawPathDebugService;
import net.syralia.roadweaver.progress.InitialGenerationProgressTracker;
import net.syralia.roadweaver.progress.InitialGenerationStage;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.prediction.PredictedTerrainField;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the seed-mode road planning pipeline synchronously.
 */
public final class SeedRoadPlanning {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");

    /**
     * Blocks until the service has prepared seed terrain for the plan's full rectangle; with
     * initial set it also drives the seed-sampling progress stage and logs the column count,
     * elapsed time, sampling path and device.
     */
    public static void prepare(ServerLevel level, RegionPlan plan, boolean initial) {
        long startedNs = System.nanoTime();
        // Bounds are inclusive, hence the +1 on each axis, and widening to long keeps large plans
        // from overflowing, e.g. minX=0, maxX=511 and the same on Z gives 512 * 512 = 262144
        // columns.
        long samplingColumns = ((long) plan.maxX() - plan.minX() + 1L)
                * ((long) plan.maxZ() - plan.minZ() + 1L);
        if (initial) {
            InitialGenerationProgressTracker.enterStage(
                    InitialGenerationStage.SEED_SAMPLING, "predicting_seed_terrain");
            InitialGenerationProgressTracker.setExactSamplingPlan(
                    samplingColumns, "predicting_seed_terrain");
        }
        SeedTerrainService service = SeedTerrainService.forLevel(level);
        if (initial) {
            String device = service.deviceName();
            // An empty device name means no OpenCL device is known yet, so the backend is shown as
            // "OpenCL preparing" when the service requests OpenCL and as CPU otherwise.
            String fallbackBackend = service.requestsOpenCl() ? "OpenCL preparing" : "CPU";
            InitialGenerationProgressTracker.setBackend(
                    device.isEmpty() ? fallbackBackend : "OpenCL",
                    device.isEmpty() ? "-" : device,
                    "");
        }
        CompletableFuture<Void> prepared = service.prepare(
                plan.minX(), plan.minZ(), plan.maxX(), plan.maxZ(),
                columns -> {
                    if (initial) {
                        String device = service.deviceName();
                        InitialGenerationProgressTracker.recordExactSampleBatch(
                                (int) columns,
                                0L,
                                device.isEmpty() ? "CPU" : "OpenCL",
                                device.isEmpty() ? "-" : device);
                    }
                });
        // Waiting first means recordBackend and the diagnostics below see the finished sampling
        // run.
        awaitTerrain(prepared);
        recordBackend(level, service);
        if (initial) {
            SeedTerrainService.SamplingDiagnostics diagnostics = service.diagnostics();
            long elapsedNs = System.nanoTime() - startedNs;
            LOGGER.info("种子地形采样完成 columns={} timeMs={} path={} device={}",
                    samplingColumns,
                    TimeUnit.NANOSECONDS.toMillis(elapsedNs),
                    diagnostics.path(),
                    diagnostics.device().isEmpty() ? "CPU" : diagnostics.device());
        }
    }

    /**
     * Prepares only the seed terrain that is still missing inside the plan's bounds.
     */
    public static void prepareMissing(ServerLevel level, RegionPlan plan) {
        SeedTerrainService service = SeedTerrainService.forLevel(level);
        int minX = plan.minX();
        int minZ = plan.minZ();
        int maxX = plan.maxX();
        int maxZ = plan.maxZ();
        // With nothing missing it returns before opening a sampling activity or recording a
        // backend.
        if (!service.hasMissingTerrain(minX, minZ, maxX, maxZ)) {
            return;
        }
        AutomaticPlanningSamplingBounds bounds = new AutomaticPlanningSamplingBounds(
                minX, minZ, maxX, maxZ);
        // try-with-resources closes the activity even when awaitTerrain throws a cancellation or
        // completion exception.
        try (AutomaticPlanningSamplingActivities.Activity activity =
                     AutomaticPlanningSamplingActivities.begin(level, bounds)) {
            awaitTerrain(service.prepareMissing(minX, minZ, maxX, maxZ));
            recordBackend(level, service);
        }
    }

    // Records which backend produced the seed terrain on the seed prediction sampling session.
    private static void recordBackend(ServerLevel level, SeedTerrainService service) {
        var session = TerrainSamplingSessions.forMode(level, TerrainSamplingMode.SEED_PREDICTION);
        String device = service.deviceName();
        session.recordBackend(
                device.isEmpty() ? "CPU" : "OpenCL",
                device.isEmpty() ? "CPU" : device);
    }

    /**
     * Waits for the future; an interrupt cancels it, restores the thread's interrupt flag so
     * callers can still see it, and throws CancellationException, while an ExecutionException is
     * rethrown unchecked as a CompletionException carrying the original cause.
     */
    private static void awaitTerrain(CompletableFuture<Void> prepared) {
        try {
            prepared.get();
        } catch (InterruptedException interrupted) {
            prepared.cancel(true);
            Thread.currentThread().interrupt();
            throw new CancellationException("Seed terrain sampling interrupted");
        } catch (ExecutionException failure) {
            throw new CompletionException(failure.getCause());
        }
    }

    /**
     * Searches a predicted path for each edge over one terrain field snapshot, then resolves it on
     * accurate corridor terrain; edges without a resolved path are returned marked as failed.
     */
    public static List<StructureConnection> search(ServerLevel level, RegionPlan plan,
                                                    List<StructureConnection> edges,
                                                    boolean initial) {
        PathfindingCostConfig costs = plan.settings().generation().pathfinding();
        int step = costs.effectiveAStarStep();
        // Only the min corner is aligned to the A* step grid, by flooring: minX=-5 with step 4
        // gives floorDiv(-5, 4) = -2, so the field starts at -8; the max corner stays as planned.
        PredictedTerrainField field = SeedTerrainService.forLevel(level).field(
                Math.floorDiv(plan.minX(), step) * step,
                Math.floorDiv(plan.minZ(), step) * step,
                plan.maxX(),
                plan.maxZ());
        if (initial) {
            InitialGenerationProgressTracker.enterStage(
                    InitialGenerationStage.SEED_PATHING,
                    "searching_seed_roads");
            InitialGenerationProgressTracker.setExactPathPlan(
                    edges.size(),
                    "searching_seed_roads");
        }
        List<StructureConnection> results = new ArrayList<>(edges.size());
        // One sampling cache is shared by the predicted and accurate searches of every edge, and
        // the finally block clears it even when a search throws or is cancelled.
        TerrainSamplingCache cache = new TerrainSamplingCache();
        try {
            for (StructureConnection edge : edges) {
                List<BlockPos> path = RawPathSearch.findPredicted(
                        level, edge, costs, cache, field, initial);
                // Checked after each predicted search, so cancellation happens between edges; the
                // interrupt flag is left set.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException("Seed terrain search interrupted");
                }
                // A found path is searched again over accurate samples of the corridor around
                // it, and the resolved nodes, at their accurate heights, replace it.
                if (path != null && !path.isEmpty()) {
                    List<BlockPos> resolved = RawPathSearch.find(level, edge, costs, cache,
                            new AccurateCorridorTerrain(level, cache, path, step));
                    RawPathDebugService.captureResolved(
                            level, edge, TerrainSamplingMode.SEED_PREDICTION, path, resolved);
                    path = resolved;
                }
                // An edge fails when the predicted search finds nothing or the accurate search
                // returns null or an empty path; each success is registered as its own one-entry
                // map.
                if (path != null && !path.isEmpty()) {
                    PlannedPathCache.register(
                            level, TerrainSamplingMode.SEED_PREDICTION, costs,
                            Map.of(edge, path));
                    results.add(edge);
                } else {
                    results.add(edge.withStatus(ConnectionStatus.FAILED));
                }
                // Failed edges are counted too, so the done count reaches edges.size() when the
                // loop completes.
                if (initial) {
                    InitialGenerationProgressTracker.recordExactPathDone();
                }
            }
            return results;
        } finally {
            cache.clear();
        }
    }

    private SeedRoadPlanning() {
    }
}
