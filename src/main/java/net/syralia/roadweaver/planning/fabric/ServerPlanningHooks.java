/*
 * Connects the mod's services to the Fabric server lifecycle, tick, chunk and level events, so
 * they start, run and stop with the server. On start, caches and the worker pool are prepared
 * first; once levels exist, the overworld goes to the atlas, structure discovery and road
 * planning. Every tick drives generation, atlas and sign work on the overworld, while overworld
 * players trigger nearby planning once every 20 ticks. On stop, services are shut down in a fixed
 * order, and each unloaded dimension releases its caches.
 */
package net.syralia.roadweaver.planning.fabric;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.syralia.roadweaver.config.structure.StructureDiscoveryService;
import net.syralia.roadweaver.generation.IdleRoadGenerationService;
import net.syralia.roadweaver.generation.InitialGenManager;
import net.syralia.roadweaver.generation.RoadGenerationService;
import net.syralia.roadweaver.lifecycle.CacheManager;
import net.syralia.roadweaver.map.atlas.AtlasWorld;
import net.syralia.roadweaver.planning.RoadPlanningService;
import net.syralia.roadweaver.runtime.ThreadPoolManager;
import net.syralia.roadweaver.worldgen.road.decoration.text.SignTextService;

public final class ServerPlanningHooks {

    /**
     * Counts END_SERVER_TICK callbacks since the class loaded and is never reset between server
     * runs; only its remainder modulo 20 is used.
     */
    private static int tick;

    private ServerPlanningHooks() {}

    /**
     * Call once during mod initialisation, because each call registers every handler again.
     */
    public static void register() {
        // SERVER_STARTING fires before the levels load, so caches and the thread pool exist before
        // any chunk load event arrives.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            CacheManager.onServerStarting();
            ThreadPoolManager.onServerStarted(server);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            IdleRoadGenerationService.onServerStarted();
            ServerLevel world = server.getLevel(Level.OVERWORLD);
            // Without an overworld, generation, atlas and planning never start, though the idle
            // generation service has already been started.
            if (world == null) {
                return;
            }
            AtlasWorld.start(world);
            StructureDiscoveryService.discoverFromLevel(world);
            RoadPlanningService.resumePending(world);
            boolean dedicated = server.isDedicatedServer();
            // A dedicated server plans initial roads asynchronously and returns at once. An
            // integrated server instead begins initial generation, and this callback does not
            // return until blockUntilDone does.
            if (dedicated) {
                RoadGenerationService.onServerStarted();
                if (InitialGenManager.shouldRunInitialGeneration(world)) {
                    RoadPlanningService.initialPlanAsync(world);
                }
                return;
            }
            // Both branches start RoadGenerationService, and in the initial-generation branch this
            // happens before begin.
            if (InitialGenManager.shouldRunInitialGeneration(world)) {
                RoadGenerationService.onServerStarted();
                InitialGenManager.begin(world);
                InitialGenManager.blockUntilDone(world);
            } else {
                RoadGenerationService.onServerStarted();
            }
        });

        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, newlyGenerated) ->
                SignTextService.onChunkReady(level, chunk.getPos()));

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The post-increment tests the old value, so tick 0 runs player work and then every
            // 20th tick does, about once a second at 20 ticks per second.
            if (tick++ % 20 == 0) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (Level.OVERWORLD.equals(player.level().dimension())) {
                        SignTextService.onChunkReady(player.level(), player.chunkPosition());
                        RoadPlanningService.planAroundPlayer(player);
                        IdleRoadGenerationService.tickPlayer(player);
                    }
                }
            }
            // These calls run on every tick, whether or not any players are online.
            ServerLevel world = server.getLevel(Level.OVERWORLD);
            if (world != null) {
                IdleRoadGenerationService.tick(world);
                RoadGenerationService.tick(world);
                AtlasWorld.tick(world);
                SignTextService.tick(world);
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The atlas closes before the thread pool stops, and the caches of all levels are
            // released only after generation and planning have been reset.
            AtlasWorld.close(server.overworld());
            ThreadPoolManager.onServerStopping();
            RoadGenerationService.onServerStopping();
            RoadPlanningService.resetAll();
            CacheManager.onServerStopping(server.getAllLevels());
            SignTextService.clearPending();
        });

        ServerLevelEvents.UNLOAD.register((server, level) ->
                CacheManager.onDimensionUnload(level));
    }
}
