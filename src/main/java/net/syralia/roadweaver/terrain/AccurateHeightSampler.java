package net.syralia.roadweaver.terrain;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightBackend;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.accurate.AccurateSamplingProgress;
import net.syralia.roadweaver.terrain.accurate.CpuAccurateHeightBackend;

/** Exact heights of one level's columns, through the backend the config chooses. */
public final class AccurateHeightSampler implements AutoCloseable {
    private final AccurateHeightBackend backend;

    public AccurateHeightSampler(ServerLevel level) {
        this.backend = AccurateHeightBackends.create(level, new CpuAccurateHeightBackend(level));
    }

    public Map<Long, AccurateHeightSample> samplePositions(List<BlockPos> positions) {
        return samplePositions(positions, AccurateSamplingProgress.NONE);
    }

    public Map<Long, AccurateHeightSample> samplePositions(List<BlockPos> positions, AccurateSamplingProgress progress) {
        return backend.samplePositions(positions, progress);
    }

    @Override
    public void close() {
        backend.close();
    }
}
