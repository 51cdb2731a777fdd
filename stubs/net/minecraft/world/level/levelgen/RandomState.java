// Stand-in for Minecraft's RandomState: a world's seeded noises and compiled density samplers.
package net.minecraft.world.level.levelgen;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState implements DensityFunction.CompileContext {
    private final NoiseGeneratorSettings settings;
    private final PositionalRandomFactory random;
    private final Map<DensityFunction, DensitySampler> samplers = new IdentityHashMap<>();
    private final Map<String, Object> seeded = new ConcurrentHashMap<>();
    private final Map<Identifier, PositionalRandomFactory> factories = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<DensityBufferPool> pools = new ConcurrentLinkedQueue<>();

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.settings = settings;
        // Minecraft builds this factory from the random source the settings choose, legacy or
        // Xoroshiro, before forking it; this stub builds it from the seed alone, and reads the
        // settings only for the noise router when it makes a climate sampler.
        this.random = new PositionalRandomFactory(seed);
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) { return new RandomState(settings, seed); }

    public DensitySampler getSampler(DensityFunction function) { return compile(function); }

    @Override
    public DensitySampler compile(DensityFunction function) {
        synchronized (samplers) {
            DensitySampler known = samplers.get(function);
            if (known != null) return known;
        }
        DensitySampler compiled = function.compileSampler(this);
        synchronized (samplers) {
            DensitySampler raced = samplers.putIfAbsent(function, compiled);
            return raced != null ? raced : compiled;
        }
    }

    @Override
    public Noise noise(Holder<NormalNoise.NoiseParameters> parameters) {
        String name = parameters.unwrapKey().map(key -> key.identifier().toString()).orElseGet(() -> parameters.value().toString());
        return seeded("noise/" + name, r -> NormalNoise.create(r, parameters.value()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T seeded(String name, Function<RandomSource, T> factory) {
        return (T) seeded.computeIfAbsent(name, n -> factory.apply(random.fromHashOf(n)));
    }

    public DensitySamplerSet samplersWithContext(SamplerContext context) { return f -> getSampler(f).bind(context); }

    public PositionalRandomFactory getOrCreateRandomFactory(Identifier name) {
        return factories.computeIfAbsent(name, n -> random.fork(n.toString()));
    }

    public DensityBufferPool acquireDensityBufferPool() {
        DensityBufferPool pool = pools.poll();
        return pool != null ? pool : new DensityBufferPool(16);
    }

    public void releaseDensityBufferPool(DensityBufferPool pool) { pools.offer(pool); }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        NoiseRouter router = settings.noiseRouter();
        return new Climate.Sampler(getSampler(router.temperature()).bind(context), getSampler(router.continents()).bind(context));
    }
}
