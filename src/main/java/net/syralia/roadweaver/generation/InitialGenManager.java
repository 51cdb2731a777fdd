package net.syralia.roadweaver.generation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.persistence.WorldDataProvider;
import net.syralia.roadweaver.persistence.sharded.RoadShardStorage;
import net.syralia.roadweaver.planning.RoadPlanningService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first road network of a new world: planned around the spawn in the background, then built
 * when the caller blocks for it. A world with saved roads or connections has had its run.
 */
public final class InitialGenManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    private static final Map<ServerLevel, CompletableFuture<Void>> RUNS = Collections.synchronizedMap(new WeakHashMap<>());

    private InitialGenManager() {
    }

    public static boolean shouldRunInitialGeneration(ServerLevel level) {
        return ConfigService.get().experimental().enabled() && !RUNS.containsKey(level)
                && RoadShardStorage.isEmpty(level) && WorldDataProvider.getInstance().getStructureConnections(level) == null;
    }

    /** Starts planning the spawn area on a thread of its own. */
    public static void begin(ServerLevel level) {
        RUNS.computeIfAbsent(level, key -> CompletableFuture.runAsync(() -> RoadPlanningService.planInitial(level),
                command -> Thread.ofPlatform().daemon().name("RoadWeaver initial generation").start(command)));
    }

    /** Waits for the plan, then builds its roads on the calling thread. */
    public static void blockUntilDone(ServerLevel level) {
        CompletableFuture<Void> run = RUNS.get(level);
        if (run == null) return;
        try {
            run.join();
            int blocks = RoadGenerationService.buildPlanned(level);
            LOGGER.info("初始道路生成完成 blocks={}", blocks);
        } catch (CompletionException failure) {
            LOGGER.warn("初始道路生成失败", failure.getCause());
        }
    }
}
