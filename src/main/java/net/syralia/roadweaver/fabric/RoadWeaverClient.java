/*
 * Runs once on the client. It registers network receivers and the atlas render pipelines, binds
 * the atlas and raw-path keys, and hooks per-tick, world-render and disconnect events. The tick
 * hook turns key presses into actions and advances the debug overlay every tick.
 */
package net.syralia.roadweaver.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.RenderPipelines;
import net.syralia.roadweaver.client.atlas.AtlasPipeline;
import net.syralia.roadweaver.client.atlas.AtlasScreen;
import net.syralia.roadweaver.client.debug.RawPathDebugOverlay;
import net.syralia.roadweaver.network.fabric.MapNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's client entry point: registers the client's receivers, keys and tick hooks.
 */
public final class RoadWeaverClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /**
     * GLFW key codes used as default bindings; players can rebind them in the controls menu.
     */
    private static final int KEY_M = 77;
    private static final int KEY_F7 = 296;

    @Override
    public void onInitializeClient() {
        MapNetwork.registerClientReceivers();
        RenderPipelines.register(AtlasPipeline.TERRAIN);
        RenderPipelines.register(AtlasPipeline.ROADS);
        RenderPipelines.register(AtlasPipeline.COMPOSITE);
        RenderPipelines.register(AtlasPipeline.PLAYER_REGION);
        KeyMapping atlas = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.roadweaver.atlas", KEY_M, "key.categories.roadweaver"));
        KeyMapping rawPaths = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.roadweaver.raw_paths", KEY_F7, "key.categories.roadweaver"));
        // Each while loop drains every queued press of its key, so several presses in one tick are
        // all handled.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The atlas opens only over the game, never over another screen.
            while (atlas.consumeClick()) {
                if (client.gui.screen() == null && client.level != null) {
                    client.gui.setScreen(new AtlasScreen());
                }
            }
            while (rawPaths.consumeClick()) {
                RawPathDebugOverlay.toggle(client);
            }
            // The overlay is ticked on every client tick, whether or not it is toggled on.
            RawPathDebugOverlay.tick(client);
        });
        WorldRenderEvents.END.register(client -> RawPathDebugOverlay.emitGizmos());
        // State tied to the server just left is cleared, so it does not carry over into the next
        // world or server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            RawPathDebugOverlay.reset();
            AtlasScreen.resetTeleport(client);
        });
        LOGGER.info("RoadWeaver 客户端已初始化");
    }
}
