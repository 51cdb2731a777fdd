/*
 * Samples a compiled density program on OpenCL, either at explicit XYZ points or over a whole
 * DensityVolume grid, and keeps one compiled Program per OpenCLRuntime in sessions. Point sampling
 * compiles the source on first use and runs one named kernel over the uploaded triples. Grid
 * sampling only opens a cached build and returns null on a miss until prepareGrid compiles and
 * installs one. A grid pass writes a 14-int geometry block, optionally fills column and axis
 * buffers with pre-pass kernels, runs "sample", then appends per-column floor values through
 * Program.enqueueFloors.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class OpenCLDensitySampler implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /**
     * Device bytes per axis entry; axes(count) sizes its buffer as count times this, so 198
     * entries take 3168 bytes.
     */
    private static final int AXIS_PARAMETER_BYTES = 16;
    private final String source;
    private final List<String> kernels;
    private final DensityGraphCompiler.SeedGrid seedGrid;
    /**
     * One Program per runtime; installProgram adds entries, and closeSession or close removes
     * them.
     */
    private final Map<OpenCLRuntime, Program> sessions = new ConcurrentHashMap<>();
    /**
     * Once close sets this, sample and sampleGrid throw IllegalStateException and prepareGrid
     * discards what it compiled.
     */
    private boolean closed;
    /**
     * Set when a grid call finds no cached build; later grid calls then return null without
     * retrying the cache for any runtime lacking a program, while a runtime installed by
     * prepareGrid is used directly.
     */
    private boolean gridNeedsCompilation;
    /**
     * Device time of the latest point batch, written inside the submitted task.
     */
    private long kernelNanos;

    synchronized long kernelNanos() {
        return kernelNanos;
    }

    OpenCLDensitySampler(String source) {
        this(source, 1);
    }

    OpenCLDensitySampler(String source, int kernelCount) {
        this.source = source;
        // Names come from DensityGraphCompiler.kernelName for indices 0 to kernelCount-1;
        // sampleTimed's kernelIndex picks one of them.
        this.kernels = IntStream.range(0, kernelCount).mapToObj(DensityGraphCompiler::kernelName).toList();
        this.seedGrid = null;
    }

    OpenCLDensitySampler(DensityGraphCompiler.SeedGrid seedGrid) {
        this.seedGrid = seedGrid;
        this.source = seedGrid.source();
        // An unpartitioned grid has only the sample kernel; a partitioned one adds the columns
        // pre-pass, adds axes only when there are axis layers, and adds the three floor kernels
        // only when the grid has floors. This list is what request() asks OpenCLBridge to build.
        if (!seedGrid.partitioned()) {
            this.kernels = List.of("sample");
        } else {
            var names = new ArrayList<>(List.of("sample", "columns"));
            if (seedGrid.axisLayers() > 0) {
                names.add("axes");
            }
            if (seedGrid.hasFloors()) {
                names.addAll(List.of("heads", "cave", "floors"));
            }
            this.kernels = List.copyOf(names);
        }
    }

    /**
     * Uses kernel index 0, the first name in kernels.
     */
    float[] sample(OpenCLRuntime runtime, int[] xyz, OpenCLSubmissionPriority priority) {
        return sampleTimed(runtime, xyz, priority, 0).values();
    }

    synchronized Batch sampleTimed(
        OpenCLRuntime runtime,
        int[] xyz,
        OpenCLSubmissionPriority priority,
        int kernelIndex
    ) {
        // A length of 7, for instance, is rejected; 9 gives three points.
        if (xyz.length % 3 != 0) {
            throw new IllegalArgumentException("Expected XYZ triples");
        }
        return sample(runtime, xyz, xyz.length / 3, priority, kernelIndex);
    }

    float[] sampleGrid(OpenCLRuntime runtime, DensityVolume grid) {
        return sampleGrid(runtime, grid, null);
    }

    synchronized float[] sampleGrid(
        OpenCLRuntime runtime,
        DensityVolume grid,
        DensityVolume tile
    ) {
        return sampleGrid(runtime, grid, tile, null);
    }

    /**
     * Returns null when the runtime has no program and none can be opened from the cache. It reads
     * seedGrid, so it needs a sampler built from a SeedGrid.
     */
    synchronized float[] sampleGrid(
        OpenCLRuntime runtime,
        DensityVolume grid,
        DensityVolume tile,
        int[] cpuColumns
    ) {
        if (closed) {
            throw new IllegalStateException("Density program is closed");
        }
        // Fourteen ints, matching the 56 bytes Program allocates for geometry; kernels read them
        // by position, so sizeZ sits at index 8 after the steps, and the tile's Y range ends
        // exclusively at maxBlockY()+1. Without a tile the last five entries are zero.
        int[] geometry = {
            grid.minBlockX(),
            grid.minBlockY(),
            grid.minBlockZ(),
            grid.sizeX(),
            grid.sizeY(),
            grid.stepBlockX(),
            grid.stepBlockY(),
            grid.stepBlockZ(),
            grid.sizeZ(),
            tile == null ? 0 : tile.minBlockX(),
            tile == null ? 0 : tile.minBlockZ(),
            tile == null ? 0 : tile.sizeX(),
            tile == null ? 0 : tile.minBlockY(),
            tile == null ? 0 : tile.maxBlockY() + 1
        };
        // Grid work always goes in at ACCURATE priority; there is no caller-chosen priority here.
        return runtime.submit(OpenCLSubmissionPriority.ACCURATE, () -> {
            var program = sessions.get(runtime);
            if (program == null) {
                if (gridNeedsCompilation) {
                    return null;
                }
                // false opens only a cached build; compiling from source is left to prepareGrid.
                program = program(runtime, false);
                if (program == null) {
                    gridNeedsCompilation = true;
                    return null;
                }
            }
            var session = program.session;
            int count = grid.size();
            // One floor value per tile column, stored after the count grid values in the same
            // output buffer; a 16x16 tile adds 256 floats. Only a seed grid with floors has the
            // floor kernels.
            int floors = tile == null || !seedGrid.hasFloors() ? 0 : tile.sizeX() * tile.sizeZ();
            var output = program.output(count + floors);
            session.writeInts(program.geometry, geometry);
            if (seedGrid.partitioned()) {
                // For example, a 5x5 grid with 3 columns per cell runs 75 column work items.
                int columns = grid.sizeX() * grid.sizeZ() * seedGrid.columns();
                var horizontal = program.columns(columns);
                // Caller-supplied column values are written into the same buffer before the
                // columns kernel runs over it.
                if (cpuColumns != null) {
                    session.writeInts(horizontal, cpuColumns);
                }
                if (columns > 0) {
                    session.enqueue(
                        "columns",
                        List.of(program.geometry, horizontal, program.permutations, program.offsets),
                        columns
                    ).close();
                }
                // Axis entries use the longest grid side as pitch; a 17x33x17 grid with 2 axis
                // layers gives 33 * 6 = 198 entries. multiplyExact throws ArithmeticException
                // rather than wrapping.
                int pitch = Math.max(grid.sizeY(), Math.max(grid.sizeX(), grid.sizeZ()));
                int axisEntries = Math.multiplyExact(pitch, seedGrid.axisLayers() * 3);
                // Fetched even when axisEntries is 0, because the sample kernel always takes an
                // axes argument; axes() then makes a one-entry buffer.
                var axes = program.axes(axisEntries);
                if (axisEntries > 0) {
                    session.enqueue(
                        "axes",
                        List.of(program.geometry, axes, program.permutations, program.offsets),
                        axisEntries
                    ).close();
                }
                session.enqueue(
                    "sample",
                    List.of(
                        program.geometry,
                        output,
                        horizontal,
                        program.permutations,
                        program.offsets,
                        axes
                    ),
                    count
                ).close();
            } else {
                session.enqueue(
                    "sample",
                    List.of(program.geometry, output, program.permutations, program.offsets),
                    count
                ).close();
            }
            if (floors > 0) {
                // The floor kernels work over the whole grid's XZ plane, while only the tile's
                // columns receive floor values.
                int plane = grid.sizeX() * grid.sizeZ();
                program.enqueueFloors(output, plane, floors);
            }
            // Grid values and the floor values that follow them come back in one read.
            return session.readFloats(output, count + floors);
        });
    }

    // 立即编译当前 runtime 所需 kernel。失败时传播异常。
    void prepareGrid(OpenCLRuntime runtime) {
        // Compilation runs before the sampler lock is taken, so other calls can proceed while it
        // builds; the lock only guards the install check.
        long started = System.nanoTime();
        var compiled = OpenCLBridge.open(request(runtime));
        if (compiled == null) {
            throw new IllegalStateException("OpenCL device unavailable");
        }
        // If the sampler is closed, a program is already installed, or submit throws, the finally
        // block closes the freshly compiled session.
        boolean installed = false;
        try {
            synchronized (this) {
                if (!closed && !sessions.containsKey(runtime)) {
                    runtime.submit(
                        OpenCLSubmissionPriority.ACCURATE,
                        () -> installProgram(runtime, compiled, started)
                    );
                    installed = true;
                }
            }
        } finally {
            if (!installed) {
                compiled.close();
            }
        }
    }

    /**
     * Sampled values paired with the kernel time of the call that produced them.
     */
    record Batch(float[] values, long kernelNanos) {}

    private Batch sample(
        OpenCLRuntime runtime,
        int[] xyz,
        int count,
        OpenCLSubmissionPriority priority,
        int kernelIndex
    ) {
        if (closed) {
            throw new IllegalStateException("Density program is closed");
        }
        // An empty batch returns without touching the runtime, so no program gets compiled.
        if (count == 0) {
            return new Batch(new float[0], 0);
        }
        return runtime.submit(priority, () -> {
            // true compiles the source when no program exists and throws when no device opens.
            var session = program(runtime, true).session;
            try (
                var positions = session.upload(xyz);
                var output = session.allocate(OpenCLBridge.BufferAccess.WRITE_ONLY, count * 4L)
            ) {
                kernelNanos = session.execute(kernels.get(kernelIndex), List.of(positions, output), count);
                // The kernel's raw 32-bit words are read as ints and turned bit for bit into
                // floats.
                int[] bits = session.readInts(output, count);
                var values = new float[count];
                for (int i = 0; i < count; i++) {
                    values[i] = Float.intBitsToFloat(bits[i]);
                }
                return new Batch(values, kernelNanos);
            }
        });
    }

    /**
     * Returns the installed program or opens one: compileSource true builds from source and throws
     * when no device is available, while false opens only a cached build and returns null when
     * none exists.
     */
    private Program program(OpenCLRuntime runtime, boolean compileSource) {
        var existing = sessions.get(runtime);
        if (existing != null) {
            return existing;
        }
        long started = System.nanoTime();
        var request = request(runtime);
        var session = compileSource ? OpenCLBridge.open(request) : OpenCLBridge.openCached(request);
        if (session == null) {
            if (!compileSource) {
                return null;
            }
            throw new IllegalStateException("OpenCL device unavailable");
        }
        try {
            // If installing fails, the session is closed before the failure propagates, so it is
            // not left open outside sessions.
            return installProgram(runtime, session, started);
        } catch (RuntimeException | Error failure) {
            session.close();
            throw failure;
        }
    }

    private OpenCLBridge.OpenRequest request(OpenCLRuntime runtime) {
        return new OpenCLBridge.OpenRequest(
            runtime.devicePreference(),
            runtime.deviceInfo().gpu(),
            true,
            source,
            kernels
        );
    }

    private Program installProgram(
        OpenCLRuntime runtime,
        OpenCLBridge.Session session,
        long started
    ) {
        // Constructing the Program allocates the grid's geometry, permutation and offset buffers
        // on this session.
        var program = new Program(session, seedGrid);
        sessions.put(runtime, program);
        // close later unregisters this sampler from each runtime it holds a program for.
        runtime.registerDensitySampler(this);
        LOGGER.info(
            "OpenCL 密度程序初始化完成 kernels={} device={} initMs={}",
            kernels.size(),
            runtime.deviceName(),
            (System.nanoTime() - started) / 1_000_000
        );
        return program;
    }

    /**
     * Per-runtime device state: constant grid inputs uploaded once, plus scratch buffers that grow
     * on demand and are reused by later grid calls.
     */
    private static final class Program {
        private final OpenCLBridge.Session session;
        private final OpenCLBridge.DeviceBuffer geometry;
        private final OpenCLBridge.DeviceBuffer permutations;
        private final OpenCLBridge.DeviceBuffer offsets;
        private OpenCLBridge.DeviceBuffer output;
        private OpenCLBridge.DeviceBuffer columns;
        private OpenCLBridge.DeviceBuffer axes;
        private OpenCLBridge.DeviceBuffer heads;
        private OpenCLBridge.DeviceBuffer cave;
        private int outputCapacity;
        private int columnCapacity;
        private int axisCapacity;

        Program(OpenCLBridge.Session session, DensityGraphCompiler.SeedGrid seedGrid) {
            this.session = session;
            // Samplers without a seedGrid get none of the grid buffers.
            this.geometry = seedGrid == null
                ? null
                : session.allocate(OpenCLBridge.BufferAccess.READ_ONLY, 14 * 4L);
            this.permutations = seedGrid == null ? null : session.upload(seedGrid.permutations());
            this.offsets = seedGrid == null ? null : session.upload(seedGrid.offsets());
        }

        OpenCLBridge.DeviceBuffer output(int count) {
            // Grows only; the new buffer is allocated before the old one is closed, so a failed
            // allocation leaves the previous buffer in place.
            if (output == null || outputCapacity < count) {
                var buffer = session.allocate(
                    OpenCLBridge.BufferAccess.READ_WRITE,
                    count * 4L
                );
                if (output != null) {
                    output.close();
                }
                output = buffer;
                outputCapacity = count;
            }
            return output;
        }

        OpenCLBridge.DeviceBuffer columns(int count) {
            if (columns == null || columnCapacity < count) {
                var buffer = session.allocate(
                    OpenCLBridge.BufferAccess.READ_WRITE,
                    Math.max(1, count) * 4L
                );
                if (columns != null) {
                    columns.close();
                }
                columns = buffer;
                columnCapacity = count;
            }
            return columns;
        }

        OpenCLBridge.DeviceBuffer axes(int count) {
            if (axes == null || axisCapacity < count) {
                var buffer = session.allocate(
                    OpenCLBridge.BufferAccess.READ_WRITE,
                    Math.max(1, count) * (long) AXIS_PARAMETER_BYTES
                );
                if (axes != null) {
                    axes.close();
                }
                axes = buffer;
                axisCapacity = count;
            }
            return axes;
        }

        void enqueueFloors(OpenCLBridge.DeviceBuffer values, int plane, int count) {
            // Each plane column gets two 4-byte heads values and RETAINED_LEVELS corner entries of
            // 16 bytes each; a 5x5 plane takes 200 bytes of heads.
            int corners = plane * SeedFloorKernels.RETAINED_LEVELS;
            heads = reserve(heads, 2L * plane * 4);
            cave = reserve(cave, corners * 16L);
            // heads runs once per plane column, cave once per corner and floors once per tile
            // column; each kernel reads the buffers filled by the one before.
            session.enqueue("heads", List.of(geometry, values, heads), plane).close();
            session.enqueue(
                "cave",
                List.of(geometry, heads, cave, permutations, offsets),
                corners
            ).close();
            session.enqueue("floors", List.of(geometry, heads, cave, values), count).close();
        }

        private OpenCLBridge.DeviceBuffer reserve(OpenCLBridge.DeviceBuffer current, long bytes) {
            // Unlike the other buffers, fit is checked against the buffer's own byte size.
            if (current != null && current.bytes() >= bytes) {
                return current;
            }
            var replacement = session.allocate(OpenCLBridge.BufferAccess.READ_WRITE, bytes);
            if (current != null) {
                current.close();
            }
            return replacement;
        }
    }

    /**
     * Drops one runtime's program without marking the sampler closed or unregistering it; the next
     * call on that runtime builds a new Program through program().
     */
    void closeSession(OpenCLRuntime runtime) {
        var program = sessions.remove(runtime);
        if (program != null) {
            program.session.close();
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Each runtime holding a program unregisters this sampler before that program's session
        // closes.
        sessions.forEach((runtime, program) -> {
            runtime.unregisterDensitySampler(this);
            program.session.close();
        });
        sessions.clear();
    }
}
