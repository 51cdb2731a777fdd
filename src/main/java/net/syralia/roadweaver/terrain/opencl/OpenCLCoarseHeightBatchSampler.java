/*
 * Produces coarse surface heights on OpenCL by evaluating the generator's chunkSurfaceLevel
 * density at X and Z snapped down to multiples of 4, then flooring each value. Compiled programs
 * are shared per RandomState in a static identity map guarded by its own lock. Each program
 * carries a failed flag and the set of runtimes it has been validated on. A runtime's first batch,
 * or every batch when the config asks for it, is compared with the CPU sampler. A mismatch or any
 * runtime exception marks the shared program failed, after which calls fall back to the CPU
 * sampler.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.progress.InitialGenerationProgressTracker;
import net.syralia.roadweaver.terrain.api.CoarseHeightBatchRequest;
import net.syralia.roadweaver.terrain.api.CoarseHeightBatchSampler;

import org.slf4j.LoggerFactory;

/**
 * 粗采样的 OpenCL 实现。OpenCL 仅计算 {@code chunkSurfaceLevel} 密度；
 * Java 对每个样本取 floor，并与 CPU 结果校验，失败时回退 CPU。
 */
public final class OpenCLCoarseHeightBatchSampler implements CoarseHeightBatchSampler {
    /**
     * Keyed by identity, so distinct but equal states get separate programs; entries live until
     * clearProgramCache removes them.
     */
    private static final java.util.IdentityHashMap<net.minecraft.world.level.levelgen.RandomState, Program> PROGRAMS = new java.util.IdentityHashMap<>();

    private final OpenCLRuntime runtime;
    private final Program program;
    private final CoarseHeightBatchSampler cpu;

    private OpenCLCoarseHeightBatchSampler(OpenCLRuntime runtime, Program program, CoarseHeightBatchSampler cpu) {
        this.runtime = runtime;
        this.program = program;
        this.cpu = cpu;
    }

    /**
     * Returns null when the generator is not noise-based, no runtime is available, the cached
     * program has failed, or compilation throws.
     */
    public static CoarseHeightBatchSampler tryCreate(ServerLevel level, OpenCLDevicePreference preference, CoarseHeightBatchSampler cpu) {
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) return null;
        net.minecraft.world.level.levelgen.RandomState state = level.getChunkSource().getGeneratorState().randomState();
        try {
            OpenCLRuntime r = OpenCLRuntime.tryCreate(preference);
            if (r == null) return null;
            Program p;
            synchronized (PROGRAMS) {
                p = PROGRAMS.get(state);
                if (p == null) {
                    p = new Program(new OpenCLDensitySampler(new DensityGraphCompiler(state)
                            .compile(generator.generatorSettings().value().noiseRouter().chunkSurfaceLevel())));
                    PROGRAMS.put(state, p);
                }
            }
            // A failed program is never retried for this state until its cache entry is cleared.
            if (p.failed) return null;
            return new OpenCLCoarseHeightBatchSampler(r, p, cpu);
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger("roadweaver").info("OpenCL 26.3 粗采样编译失败，回退 CPU", failure);
            return null;
        }
    }

    @Override
    public int[] sampleHeights(CoarseHeightBatchRequest request) {
        if (request == null) return null;
        if (program.failed || !runtime.isUsable()) return cpu.sampleHeights(request);
        long start = System.currentTimeMillis();
        try {
            // Y entries stay 0 because only the column position is passed to the kernel.
            int[] xyz = new int[Math.multiplyExact(request.sampleCount(), 3)];
            for (int z = 0; z < request.sampleHeight(); z++) for (int x = 0; x < request.sampleWidth(); x++) {
                int i = (z * request.sampleWidth() + x) * 3;
                // Shifting right then left by 2 rounds down to a multiple of 4, e.g. 7 becomes 4
                // and -5 becomes -8.
                xyz[i] = request.blockXAt(x) >> 2 << 2;
                xyz[i + 2] = request.blockZAt(z) >> 2 << 2;
            }
            float[] sampled = program.sampler.sample(runtime, xyz, OpenCLSubmissionPriority.COARSE);
            int[] heights = new int[sampled.length];
            for (int i = 0; i < heights.length; i++) {
                // Floor rather than a cast, so negatives round down: 63.9 becomes 63 and -0.5
                // becomes -1.
                heights[i] = (int) Math.floor(sampled[i]);
            }
            // Holding the program lock means that when threads race on a runtime's first batch,
            // later ones see it already validated once the first has checked.
            synchronized (program) {
                if (!program.validated.contains(runtime)
                        || ConfigService.get().performance().openclValidateSamples()) {
                    int[] expected = cpu.sampleHeights(request);
                    // A null CPU result is passed through without marking the runtime validated.
                    if (expected == null) {
                        return null;
                    }
                    // A mismatch disables the program for every sampler sharing it, and this call
                    // returns the CPU heights instead.
                    if (!Arrays.equals(expected, heights)) {
                        program.failed = true;
                        LoggerFactory.getLogger("roadweaver")
                                .warn("OpenCL 26.3 粗采样校验不一致，当前程序回退 CPU device={}", runtime.deviceName());
                        return expected;
                    }
                    program.validated.add(runtime);
                }
            }
            InitialGenerationProgressTracker.recordSampleBatch("OPENCL", request.sampleCount(),
                    System.currentTimeMillis() - start, runtime.deviceName(), null);
            return heights;
        } catch (RuntimeException failure) {
            // Any exception also disables the shared program before falling back to the CPU for
            // this request.
            program.failed = true;
            LoggerFactory.getLogger("roadweaver").warn("OpenCL 26.3 粗采样失败，回退 CPU", failure);
            return cpu.sampleHeights(request);
        }
    }

    /**
     * Closes every cached OpenCL sampler and empties the cache, so the next tryCreate compiles
     * again.
     */
    public static void clearProgramCache() {
        synchronized (PROGRAMS) {
            PROGRAMS.values().forEach(program -> program.sampler.close());
            PROGRAMS.clear();
        }
    }

    public static void clearProgramCache(
            net.minecraft.world.level.levelgen.RandomState state) {
        synchronized (PROGRAMS) {
            Program program = PROGRAMS.remove(state);
            if (program != null) {
                program.sampler.close();
            }
        }
    }

    @Override
    public void close() {
        cpu.close();
    }

    private static final class Program {
        final OpenCLDensitySampler sampler;
        /**
         * Volatile so the unsynchronized checks in tryCreate and sampleHeights see failures set by
         * other threads.
         */
        volatile boolean failed;
        /**
         * An identity set guarded by synchronizing on the Program, recording runtimes whose output
         * has matched the CPU at least once.
         */
        final Set<OpenCLRuntime> validated = Collections.newSetFromMap(new IdentityHashMap<>());
        Program(OpenCLDensitySampler sampler) { this.sampler = sampler; }
    }
}
