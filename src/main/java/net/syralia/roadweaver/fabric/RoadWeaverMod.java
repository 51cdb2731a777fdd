package net.syralia.roadweaver.fabric;

import net.fabricmc.api.ModInitializer;
import net.syralia.roadweaver.config.ConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's common entry point: loads the config and registers the server-side hooks.
 */
public final class RoadWeaverMod implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");

    @Override
    public void onInitialize() {
        ConfigService.load();
        LOGGER.info("RoadWeaver 已初始化，配置文件: {}", ConfigService.file());
    }
}
