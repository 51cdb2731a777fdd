/*
 * Samples accurate heights with an OpenCL program compiled from the level's noise generator,
 * keeping a CPU backend for calls the GPU cannot answer. tryCreate returns null rather than
 * throwing when a case is unsupported, leaving the CPU path to the caller. Each call goes through
 * gpuOrCpu. It tries the GPU while no failure has been seen and the runtime reports itself usable,
 * and otherwise asks the CPU backend with the same positions and progress.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightBackend;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.accurate.AccurateSamplingProgress;
import net.syralia.roadweaver.terrain.accurate.CpuAccurateHeightBackend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Accurate heights through {@link OpenCLAccurateProgram}; after an OpenCL failure the CPU backend answers. */
public final class OpenCLAccurateHeightBackend implements AccurateHeightBackend {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");

    private final OpenCLRuntime runtime;
    private final OpenCLAccurateProgram program;
    private final CpuAccurateHeightBackend cpu;
    /**
     * Volatile so that a failure seen on one thread stops GPU use on others. It is never reset, so
     * once it is set every later call goes to the CPU.
     */
    private volatile boolean failed;

    private OpenCLAccurateHeightBackend(OpenCLRuntime runtime, OpenCLAccurateProgram program, CpuAccurateHeightBackend cpu) {
        this.runtime = runtime;
        this.program = program;
        this.cpu = cpu;
    }

    /** Null when the level has no noise generator, no OpenCL device is there, or the graph is unsupported. */
    public static AccurateHeightBackend tryCreate(ServerLevel level, CpuAccurateHeightBackend cpu) {
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) return null;
        OpenCLRuntime runtime = OpenCLRuntime.tryCreateAccurateGpu();
        if (runtime == null) return null;
        // Compiles against the level's own random state, so the GPU reproduces that seed's
        // terrain.
        var compiled = OpenCLAccurateProgram.compile(level, generator,
                level.getChunkSource().getGeneratorState().randomState());
        if (!compiled.supported()) {
            LOGGER.info("OpenCL 精采样不支持，使用 CPU：{}", compiled.unsupportedReason());
            return null;
        }
        return new OpenCLAccurateHeightBackend(runtime, compiled.program(), cpu);
    }

    private <T> T gpuOrCpu(Supplier<T> gpu, Supplier<T> fallback) {
        if (!failed && runtime.isUsable()) {
            try {
                return gpu.get();
            } catch (CancellationException cancelled) {
                // Cancellation is rethrown, so a cancelled run neither marks the backend failed
                // nor reruns on the CPU.
                throw cancelled;
            } catch (RuntimeException failure) {
                // Any other runtime failure switches this backend to the CPU for good. The same
                // request then falls through to the CPU below.
                failed = true;
                LOGGER.warn("OpenCL 精采样失败，回退 CPU", failure);
            }
        }
        return fallback.get();
    }

    @Override
    public Map<Long, AccurateHeightSample> samplePositions(Collection<BlockPos> positions, AccurateSamplingProgress progress) {
        return gpuOrCpu(() -> program.samplePositions(runtime, positions, progress),
                () -> cpu.samplePositions(positions, progress));
    }

    @Override
    public void close() {
        // Closes the program and the CPU backend handed in at creation.
        program.close();
        cpu.close();
    }
}
