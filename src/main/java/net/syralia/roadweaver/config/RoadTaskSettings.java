package net.syralia.roadweaver.config;

import com.mojang.serialization.Codec;

import net.syralia.roadweaver.config.sub.PathfindingCostConfig;

/**
 * Settings frozen when a road is planned and saved with its connection, so a road is built with
 * the settings it was planned with even after the config changes.
 */
public record RoadTaskSettings(Generation generation) {
    /** Saved as the settings' JSON text. */
    public static final Codec<RoadTaskSettings> CODEC = Codec.STRING.xmap(
            json -> ConfigService.GSON.fromJson(json, RoadTaskSettings.class),
            ConfigService.GSON::toJson);

    public record Generation(PathfindingCostConfig pathfinding) {
    }

    /**
     * Copies the pathfinding settings of the experimental or the normal config.
     */
    public static RoadTaskSettings capture(ModConfig config, boolean experimental) {
        PathfindingCostConfig live = experimental ? config.experimental().pathfinding() : config.pathfinding();
        PathfindingCostConfig copy = ConfigService.GSON.fromJson(ConfigService.GSON.toJson(live), PathfindingCostConfig.class);
        return new RoadTaskSettings(new Generation(copy));
    }
}
