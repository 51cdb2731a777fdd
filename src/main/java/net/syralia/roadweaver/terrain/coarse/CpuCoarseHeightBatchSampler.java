package net.syralia.roadweaver.terrain.coarse;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.syralia.roadweaver.terrain.api.CoarseHeightBatchRequest;
import net.syralia.roadweaver.terrain.api.CoarseHeightBatchSampler;

/**
 * Coarse heights on the CPU: the floor of the generator's chunk surface level at each column,
 * snapped down to a multiple of 4 on X and Z, as the OpenCL sampler computes it.
 */
public final class CpuCoarseHeightBatchSampler implements CoarseHeightBatchSampler {
    private final DensitySampler surface;

    private CpuCoarseHeightBatchSampler(DensitySampler surface) {
        this.surface = surface;
    }

    /** Null when the level has no noise generator. */
    public static CpuCoarseHeightBatchSampler create(ServerLevel level) {
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) return null;
        return new CpuCoarseHeightBatchSampler(level.getChunkSource().getGeneratorState().randomState()
                .getSampler(generator.generatorSettings().value().noiseRouter().chunkSurfaceLevel()));
    }

    @Override
    public int[] sampleHeights(CoarseHeightBatchRequest request) {
        SamplerContext context = SamplerContext.builder().enableCaches().build();
        int[] heights = new int[request.sampleCount()];
        for (int z = 0; z < request.sampleHeight(); z++) {
            for (int x = 0; x < request.sampleWidth(); x++) {
                heights[z * request.sampleWidth() + x] = (int) Math.floor(surface.sampleValue(context,
                        request.blockXAt(x) >> 2 << 2, 0, request.blockZAt(z) >> 2 << 2));
            }
        }
        return heights;
    }

    @Override
    public void close() {
    }
}
