/*
 * Hooks around the overworld spawn search that run the initial road generation before a spawn is
 * chosen and place the planned spawn cabin afterwards. Each generating path preloads road shards
 * before asking InitialGenManager whether initial generation is needed, then begins it and blocks
 * until it finishes. The volatile flag lets beforePrepareLevels skip its own run once after
 * beforeSpawnSearch has already generated; otherwise it generates or calls
 * RoadGenerationService.onServerStarted.
 */
package net.syralia.roadweaver.generation;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.syralia.roadweaver.persistence.sharded.RoadShardStorage;
import net.syralia.roadweaver.worldgen.structure.placement.SpawnCabinPlacer;

public final class InitialSpawnPlanning {

    private static volatile boolean initialRunDone;

    private InitialSpawnPlanning() {}

    public static void beforeSpawnSearch(ServerLevel overworld, ServerLevelData levelData) {
        if (overworld == null || !Level.OVERWORLD.equals(overworld.dimension())) {
            return;
        }

        // 先加载局部分片存储，再判定是否需要初始生成。
        RoadShardStorage.preload(overworld);

        if (!InitialGenManager.shouldRunInitialGeneration(overworld)) {
            return;
        }

        // The spawn is set to the cabin position predicted for this level, with zero angles,
        // before generation begins.
        levelData.setSpawn(LevelData.RespawnData.of(
                Level.OVERWORLD,
                SpawnCabinPlacer.predictSpawn(overworld),
                0.0f,
                0.0f
        ));
        InitialGenManager.begin(overworld);
        InitialGenManager.blockUntilDone(overworld);
        initialRunDone = true;
    }

    public static void afterSpawnSearch(ServerLevel overworld) {
        if (overworld == null || !Level.OVERWORLD.equals(overworld.dimension())) {
            return;
        }
        SpawnCabinPlacer.placePlannedCabin(overworld);
    }

    public static void beforePrepareLevels(MinecraftServer server) {
        if (initialRunDone) {
            // Clearing the flag limits the skip to a single call.
            initialRunDone = false;
            return;
        }

        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }

        // 局部路网分片必须先于初始生成判定加载。
        RoadShardStorage.preload(overworld);

        if (InitialGenManager.shouldRunInitialGeneration(overworld)) {
            InitialGenManager.begin(overworld);
            InitialGenManager.blockUntilDone(overworld);
        } else {
            RoadGenerationService.onServerStarted();
        }
    }
}
