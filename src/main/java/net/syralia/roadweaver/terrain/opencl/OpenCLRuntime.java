package net.syralia.roadweaver.terrain.opencl;

import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.syralia.roadweaver.config.ConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One OpenCL device with a worker thread that runs submitted work by priority (ACCURATE before
 * COARSE before MAINTENANCE, first come first served within one). Runtimes are shared per device,
 * and keep the density samplers that opened sessions on them so that closing frees those sessions.
 */
public final class OpenCLRuntime implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    private static final Map<Long, OpenCLRuntime> RUNTIMES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final OpenCLBridge.Device device;
    private final OpenCLDevicePreference preference;
    private final PriorityBlockingQueue<Task<?>> queue = new PriorityBlockingQueue<>();
    private final Set<OpenCLDensitySampler> samplers = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final Thread worker;
    private volatile boolean closed;

    private OpenCLRuntime(OpenCLBridge.Device device, OpenCLDevicePreference preference) {
        this.device = device;
        this.preference = preference;
        this.worker = Thread.ofPlatform().daemon().name("RoadWeaver OpenCL " + device.name()).start(this::run);
    }

    /** The shared runtime of the device the preference picks; null when no fp64 device is there. */
    public static OpenCLRuntime tryCreate(OpenCLDevicePreference preference) {
        try {
            OpenCLBridge.Device device = OpenCLBridge.find(preference);
            if (device == null) return null;
            return RUNTIMES.compute(device.id(), (id, known) ->
                    known != null && !known.closed ? known : new OpenCLRuntime(device, preference));
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.info("OpenCL 不可用：{}", failure.toString());
            return null;
        }
    }

    /** The runtime for accurate and seed sampling, on the device the config prefers. */
    public static OpenCLRuntime tryCreateAccurateGpu() {
        String configured = ConfigService.get().performance().openclDevicePreference();
        OpenCLDevicePreference preference = OpenCLDevicePreference.AUTO;
        try {
            if (configured != null && !configured.isBlank()) {
                preference = OpenCLDevicePreference.valueOf(configured.trim().toUpperCase(Locale.ROOT));
            }
        } catch (IllegalArgumentException unknown) {
            LOGGER.warn("未知的 OpenCL 设备偏好 {}，改用 AUTO", configured);
        }
        return tryCreate(preference);
    }

    /** Finds the device and starts its runtime in the background, so the first sampling need not wait. */
    public static void prewarmAccurateGpu() {
        Thread.ofPlatform().daemon().name("RoadWeaver OpenCL prewarm").start(OpenCLRuntime::tryCreateAccurateGpu);
    }

    public boolean isUsable() {
        return !closed && worker.isAlive();
    }

    public String deviceName() {
        return device.name();
    }

    public OpenCLDevicePreference devicePreference() {
        return preference;
    }

    public OpenCLBridge.Device deviceInfo() {
        return device;
    }

    boolean hasCachedProgram(String source) {
        return Files.isRegularFile(OpenCLProgramBinaryCache.pathFor(source, device.fingerprint()));
    }

    void registerDensitySampler(OpenCLDensitySampler sampler) {
        samplers.add(sampler);
    }

    void unregisterDensitySampler(OpenCLDensitySampler sampler) {
        samplers.remove(sampler);
    }

    /**
     * Runs the work on the runtime thread and waits for it. Its RuntimeException is thrown here;
     * an interrupted wait throws CancellationException with the interrupt flag kept.
     */
    <T> T submit(OpenCLSubmissionPriority priority, Supplier<T> work) {
        if (Thread.currentThread() == worker) return work.get();
        if (closed) throw new IllegalStateException("OpenCL runtime is closed");
        Task<T> task = new Task<>(priority, SEQUENCE.getAndIncrement(), work);
        queue.add(task);
        try {
            return task.result.get();
        } catch (InterruptedException interrupted) {
            task.result.cancel(false);
            Thread.currentThread().interrupt();
            throw new CancellationException("OpenCL submission interrupted");
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failure.getCause());
        }
    }

    private void run() {
        while (!closed) {
            Task<?> task;
            try {
                task = queue.take();
            } catch (InterruptedException stop) {
                break;
            }
            task.run();
        }
        queue.forEach(task -> task.result.completeExceptionally(new IllegalStateException("OpenCL runtime is closed")));
    }

    /** Stops the worker and closes every session that samplers opened on this device. */
    @Override
    public void close() {
        closed = true;
        RUNTIMES.remove(device.id(), this);
        worker.interrupt();
        List<OpenCLDensitySampler> open;
        synchronized (samplers) {
            open = List.copyOf(samplers);
            samplers.clear();
        }
        open.forEach(sampler -> sampler.closeSession(this));
    }

    private record Task<T>(OpenCLSubmissionPriority priority, long sequence, Supplier<T> work,
                           CompletableFuture<T> result) implements Comparable<Task<?>> {
        Task(OpenCLSubmissionPriority priority, long sequence, Supplier<T> work) {
            this(priority, sequence, work, new CompletableFuture<>());
        }

        void run() {
            if (result.isDone()) return;
            try {
                result.complete(work.get());
            } catch (RuntimeException | Error failure) {
                result.completeExceptionally(failure);
            }
        }

        @Override
        public int compareTo(Task<?> other) {
            int byPriority = priority.compareTo(other.priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }
}
