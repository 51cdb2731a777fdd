package net.syralia.roadweaver.terrain.accurate;

import java.util.Collection;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Computes exact generation heightmaps of columns before their chunks exist. */
public interface AccurateHeightBackend extends AutoCloseable {
    /** One sample per X/Z column, keyed by {@link AccurateHeightSample#key}; Y and nulls are ignored. */
    Map<Long, AccurateHeightSample> samplePositions(Collection<BlockPos> positions, AccurateSamplingProgress progress);

    @Override
    void close();
}
