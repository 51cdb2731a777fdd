/*
 * Runs once at startup on both client and server. It loads the config and wires up server hooks,
 * map receivers, a join hook that sends map access, and a GPU prewarm on server start.
 */
package net.syralia.roadweaver.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.network.fabric.MapNetwork;
import net.syralia.roadweaver.planning.fabric.ServerPlanningHooks;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's common entry point: loads the config and registers the server-side hooks and receivers.
 */
public final class RoadWeaverMod implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");

    @Override
    public void onInitialize() {
        // Loading first reads the file and rewrites it sanitized before any hook registered below
        // can run and read ConfigService.get().
        ConfigService.load();
        ServerPlanningHooks.register();
        MapNetwork.registerServerReceivers();
        // Each joining player is told their map access, which the client guard otherwise treats as
        // allowed while it is unknown.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> MapNetwork.syncMapAccess(handler.player));
        ServerLifecycleEvents.SERVER_STARTING.register(server -> SeedTerrainService.prewarmConfiguredGpu());
        LOGGER.info("RoadWeaver 已初始化，配置文件: {}", ConfigService.file());
    }
}
