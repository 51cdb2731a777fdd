package net.syralia.roadweaver.config.sub;

/**
 * Which terrain source a path search read. Stored by name on disk and by ordinal on the wire.
 */
public enum TerrainSamplingMode {
    LEGACY_DIRECT,
    COARSE_CORRIDOR,
    FULL_REGION,
    SEED_PREDICTION
}
