/*
 * Pairs one height backend with the level's file-backed sample store. Each sampling call asks the
 * backend first, then saves the whole result map to the store before returning it, so the stored
 * samples are the same map the caller receives.
 */
package net.syralia.roadweaver.terrain;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.persistence.files.FileBackedAccurateSampleStore;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightBackend;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.accurate.AccurateSamplingProgress;
import net.syralia.roadweaver.terrain.accurate.CpuAccurateHeightBackend;

/** Exact heights of one level's columns, through the backend the config chooses. */
public final class AccurateHeightSampler implements AutoCloseable {
    private final AccurateHeightBackend backend;
    private final FileBackedAccurateSampleStore store;

    public AccurateHeightSampler(ServerLevel level) {
        // The CPU backend is built here and passed to the factory, which returns the backend this
        // sampler uses and later closes.
        this.backend = AccurateHeightBackends.create(level, new CpuAccurateHeightBackend(level));
        this.store = FileBackedAccurateSampleStore.forLevel(level);
    }

    public Map<Long, AccurateHeightSample> samplePositions(List<BlockPos> positions) {
        // NONE ignores every batch report.
        return samplePositions(positions, AccurateSamplingProgress.NONE);
    }

    /** The samples are also kept in the level's sample store, where the atlas reads them. */
    public Map<Long, AccurateHeightSample> samplePositions(List<BlockPos> positions, AccurateSamplingProgress progress) {
        Map<Long, AccurateHeightSample> samples = backend.samplePositions(positions, progress);
        store.save(samples);
        return samples;
    }

    @Override
    public void close() {
        backend.close();
    }
}
