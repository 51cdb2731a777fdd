package net.syralia.roadweaver.fabric;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's client entry point: registers the client's receivers, keys and tick hooks.
 */
public final class RoadWeaverClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");

    @Override
    public void onInitializeClient() {
        LOGGER.info("RoadWeaver 客户端已初始化");
    }
}
