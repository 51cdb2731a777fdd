// Stand-in for Minecraft's NoiseChunk: the sampling state for one block volume (context, buffer pool, aquifer).
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public final class NoiseChunk implements AutoCloseable {
    private final RandomState random;
    private final DensityBufferPool pool;
    private final DensitySamplerSet samplers;
    private final Aquifer aquifer;

    /**
     * The height and blender arguments are ignored here, whereas Minecraft's NoiseChunk keeps the
     * blender and uses it when sampling density.
     */
    public NoiseChunk(RandomState random, LevelHeightAccessor height, NoiseGeneratorSettings settings,
                      Aquifer.FluidPicker fluids, Blender blender, DensityVolume volume) {
        this.random = random;
        this.pool = random.acquireDensityBufferPool();
        this.samplers = random.samplersWithContext(SamplerContext.builder().enableCaches().useBufferArena(pool).build());
        this.aquifer = settings.aquifers()
                .map(config -> config.create(samplers, random.getOrCreateRandomFactory(Identifier.withDefaultNamespace("aquifer")), volume, fluids))
                .orElseGet(() -> Aquifer.createDisabled(fluids));
    }

    public Aquifer aquifer() { return aquifer; }

    public DensitySamplerSet cachingSamplers() { return samplers; }

    @Override
    public void close() { random.releaseDensityBufferPool(pool); }
}
