/*
 * Finds OpenCL devices and wraps one chosen device in a Session. open picks a device through
 * find(request), tries a cached program binary through openBinary, and on a miss builds from
 * source and may store the resulting binary. A Session owns the context, queue, program, kernels
 * and every buffer it created. Each buffer or kernel use goes through the session's synchronized
 * methods, which fail once the session is closed. Closing waits for queued work and then releases
 * buffers, kernels, program, queue and context, in that order. The device list is enumerated on
 * first use and then reused for the life of the process.
 */
package net.syralia.roadweaver.terrain.opencl;

import static org.lwjgl.opencl.CL10.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Thin OpenCL wrapper over LWJGL: finds fp64-capable devices, and opens sessions that hold one
 * context, an in-order profiling queue, a built program, its named kernels and their buffers.
 * Programs are loaded from {@link OpenCLProgramBinaryCache} when present and stored there after a
 * build from source.
 */
final class OpenCLBridge {
    private OpenCLBridge() {
    }

    /**
     * Each constant carries the CL memory flag that allocate passes to clCreateBuffer.
     */
    enum BufferAccess {
        READ_ONLY(CL_MEM_READ_ONLY),
        WRITE_ONLY(CL_MEM_WRITE_ONLY),
        READ_WRITE(CL_MEM_READ_WRITE);

        private final long flags;

        BufferAccess(long flags) {
            this.flags = flags;
        }
    }

    /** cacheBinary: store the program binary after a build from source. */
    record OpenRequest(OpenCLDevicePreference preference, boolean gpu, boolean cacheBinary,
                       String source, List<String> kernels) {
    }

    /** An fp64-capable device; the fingerprint keys the program binary cache. */
    record Device(long platform, long id, String name, boolean gpu, String fingerprint) {
    }

    /** The first device the preference allows: AUTO takes a GPU before any other device. */
    static Device find(OpenCLDevicePreference preference) {
        // Two passes over the device list. With devices [CPU-A, GPU-B], AUTO returns GPU-B from
        // the first pass, while CPU skips the first pass and returns CPU-A from the second. GPU
        // with only CPU devices present returns null.
        List<Device> devices = devices();
        for (Device device : devices) {
            if (preference != OpenCLDevicePreference.CPU && device.gpu()) return device;
        }
        for (Device device : devices) {
            if (preference != OpenCLDevicePreference.GPU && !device.gpu()) return device;
        }
        return null;
    }

    private static Device find(OpenRequest request) {
        Device device = find(request.preference());
        // When the preferred device's type differs from request.gpu, the preference is dropped and
        // the first device of the requested type is taken. Preference CPU with gpu true returns
        // GPU-B. Preference GPU with gpu false and only GPUs present returns null.
        if (device == null || device.gpu() == request.gpu()) return device;
        for (Device other : devices()) {
            if (other.gpu() == request.gpu()) return other;
        }
        return null;
    }

    /**
     * Null until the first call to devices(), and guarded by that method's lock.
     */
    private static List<Device> devices;

    /**
     * The fp64 devices, enumerated once: the ICD loader's first use is not safe to race, so every
     * thread waits for the one enumeration.
     */
    private static synchronized List<Device> devices() {
        // An empty result is cached too, so a device that appears later is not seen. If enumerate
        // throws, the field stays null and the next call tries again.
        if (devices == null) devices = List.copyOf(enumerate());
        return devices;
    }

    private static List<Device> enumerate() {
        List<Device> result = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var count = stack.mallocInt(1);
            // No platform, or a failed count query, gives an empty list rather than an exception.
            if (clGetPlatformIDs(null, count) != CL_SUCCESS || count.get(0) == 0) return result;
            PointerBuffer platforms = stack.mallocPointer(count.get(0));
            // The first call only counted platforms; this call fills a buffer of that size.
            check(clGetPlatformIDs(platforms, (java.nio.IntBuffer) null), "clGetPlatformIDs");
            for (int p = 0; p < platforms.capacity(); p++) {
                long platform = platforms.get(p);
                // The count buffer is reused for device counts. A platform whose device query
                // fails is skipped.
                if (clGetDeviceIDs(platform, CL_DEVICE_TYPE_ALL, null, count) != CL_SUCCESS) continue;
                PointerBuffer ids = stack.mallocPointer(count.get(0));
                check(clGetDeviceIDs(platform, CL_DEVICE_TYPE_ALL, ids, (java.nio.IntBuffer) null), "clGetDeviceIDs");
                for (int d = 0; d < ids.capacity(); d++) {
                    long id = ids.get(d);
                    // Devices that do not report the fp64 extension are left out.
                    if (!deviceString(id, CL_DEVICE_EXTENSIONS).contains("cl_khr_fp64")) continue;
                    var type = stack.mallocLong(1);
                    check(clGetDeviceInfo(id, CL_DEVICE_TYPE, type, null), "clGetDeviceInfo");
                    String name = deviceString(id, CL_DEVICE_NAME);
                    // Joins the platform name and version, device name and version, and driver
                    // version with "|". A change to any of them gives a new cache key, so binaries
                    // built for the old setup are not found.
                    String fingerprint = String.join("|", platformString(platform, CL_PLATFORM_NAME),
                            platformString(platform, CL_PLATFORM_VERSION), name,
                            deviceString(id, CL_DEVICE_VERSION), deviceString(id, CL_DRIVER_VERSION));
                    // CL_DEVICE_TYPE is a bitmask, so a device counts as a GPU when the GPU bit is
                    // set among any others.
                    result.add(new Device(platform, id, name, (type.get(0) & CL_DEVICE_TYPE_GPU) != 0, fingerprint));
                }
            }
        }
        return result;
    }

    /** Builds from the binary cache when it holds the program, else from source. Null without a device. */
    static Session open(OpenRequest request) {
        Device device = find(request);
        if (device == null) return null;
        var cachePath = OpenCLProgramBinaryCache.pathFor(request.source(), device.fingerprint());
        // openBinary returns null both on a cache miss and on a binary that will not load, so
        // either case falls through to the source build.
        Session cached = openBinary(device, request, OpenCLProgramBinaryCache.read(cachePath));
        if (cached != null) return cached;
        // The Session is made outside the try. If its constructor throws, the constructor has
        // already released what it made, and there is nothing here to close.
        Session session = new Session(device);
        try {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                var code = stack.mallocInt(1);
                session.program = clCreateProgramWithSource(session.context, request.source(), code);
                check(code.get(0), "clCreateProgramWithSource");
            }
            // On a build failure this throws with the build log. It also creates every requested
            // kernel, so an unknown kernel name fails here.
            session.build(request.kernels());
            // The binary is written only after the build and all kernel creations succeeded.
            if (request.cacheBinary()) OpenCLProgramBinaryCache.write(cachePath, session.binary());
            return session;
        } catch (RuntimeException | Error failure) {
            // Closing releases the queue, the context and any program or kernels already made
            // before the failure is rethrown.
            session.close();
            throw failure;
        }
    }

    /** Loads only from the binary cache; null on a miss or without a device. */
    static Session openCached(OpenRequest request) {
        // Never compiles. It returns a session only when the cache holds a binary that loads and
        // builds.
        Device device = find(request);
        if (device == null) return null;
        return openBinary(device, request, OpenCLProgramBinaryCache.read(
                OpenCLProgramBinaryCache.pathFor(request.source(), device.fingerprint())));
    }

    private static Session openBinary(Device device, OpenRequest request, byte[] binary) {
        if (binary == null) return null;
        Session session = new Session(device);
        // The binary is copied into native memory for the call and freed in the finally block on
        // every path.
        ByteBuffer bytes = MemoryUtil.memAlloc(binary.length).put(binary).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var code = stack.mallocInt(1);
            // The per-device binary status goes into a scratch buffer that is not read. Only the
            // overall error code is checked.
            session.program = clCreateProgramWithBinary(session.context, stack.pointers(device.id()), bytes,
                    stack.mallocInt(1), code);
            check(code.get(0), "clCreateProgramWithBinary");
            session.build(request.kernels());
            return session;
        } catch (RuntimeException failure) {
            // A stale or foreign binary counts as a miss.
            session.close();
            return null;
        } finally {
            MemoryUtil.memFree(bytes);
        }
    }

    private static String deviceString(long device, int parameter) {
        return infoString((value, size) -> clGetDeviceInfo(device, parameter, value, size));
    }

    private static String platformString(long platform, int parameter) {
        return infoString((value, size) -> clGetPlatformInfo(platform, parameter, value, size));
    }

    private interface InfoQuery {
        int query(ByteBuffer value, PointerBuffer size);
    }

    /**
     * Two-step query: the first call gets the byte size, the second fills a buffer of that size.
     */
    private static String infoString(InfoQuery info) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer size = stack.mallocPointer(1);
            check(info.query(null, size), "clGet*Info");
            ByteBuffer value = stack.malloc((int) size.get(0));
            check(info.query(value, null), "clGet*Info");
            // Drops the terminating NUL before decoding, then trims spaces. A size of 6 for
            // "Intel" plus NUL decodes 5 bytes. Math.max keeps a size of 0 from going negative.
            return MemoryUtil.memUTF8(value, Math.max(0, value.capacity() - 1)).trim();
        }
    }

    private static void check(int code, String call) {
        // Turns any non-success status into an IllegalStateException that names the call and the
        // code.
        if (code != CL_SUCCESS) throw new IllegalStateException(call + " failed: " + code);
    }

    static final class Session implements AutoCloseable {
        private final Device device;
        /**
         * Scratch status slot written by clCreateKernel and clCreateBuffer. It is used only by
         * build, which runs before the session is returned, and by methods holding the session
         * lock.
         */
        private final int[] error = new int[1];
        private final long context;
        private final long queue;
        /**
         * Set by open or openBinary after construction. It stays 0 when program creation never
         * succeeded, which close checks.
         */
        private long program;
        private final Map<String, Long> kernels = new LinkedHashMap<>();
        private final List<DeviceBuffer> buffers = new ArrayList<>();
        private boolean closed;

        private Session(Device device) {
            this.device = device;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                var code = stack.mallocInt(1);
                // The property list is the platform pair followed by a terminating 0.
                context = clCreateContext(stack.pointers(CL_CONTEXT_PLATFORM, device.platform(), 0),
                        device.id(), null, 0L, code);
                check(code.get(0), "clCreateContext");
                // Profiling is enabled so Event.nanos can read start and end times. No
                // out-of-order flag is passed, so commands run in the order they are enqueued.
                queue = clCreateCommandQueue(context, device.id(), CL_QUEUE_PROFILING_ENABLE, code);
                // The context is released before throwing because a failed constructor leaves no
                // Session whose close could release it.
                if (code.get(0) != CL_SUCCESS) {
                    clReleaseContext(context);
                    check(code.get(0), "clCreateCommandQueue");
                }
            }
        }

        private void build(List<String> names) {
            // Builds with no options for this session's device alone.
            if (clBuildProgram(program, device.id(), "", null, 0L) != CL_SUCCESS) {
                throw new IllegalStateException("OpenCL build failed: " + buildLog());
            }
            for (String name : names) {
                long kernel = clCreateKernel(program, name, error);
                check(error[0], "clCreateKernel " + name);
                kernels.put(name, kernel);
            }
        }

        private String buildLog() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer size = stack.mallocPointer(1);
                clGetProgramBuildInfo(program, device.id(), CL_PROGRAM_BUILD_LOG, (ByteBuffer) null, size);
                // Math.max keeps the allocation above zero when the log size is 0. The last byte,
                // the NUL, is dropped when decoding.
                ByteBuffer log = MemoryUtil.memAlloc((int) Math.max(1, size.get(0)));
                try {
                    clGetProgramBuildInfo(program, device.id(), CL_PROGRAM_BUILD_LOG, log, null);
                    return MemoryUtil.memUTF8(log, Math.max(0, log.capacity() - 1));
                } finally {
                    MemoryUtil.memFree(log);
                }
            }
        }

        /**
         * One size slot is enough because the program was built for a single device.
         * CL_PROGRAM_BINARIES takes an array holding one pointer to the destination buffer.
         */
        private byte[] binary() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer sizes = stack.mallocPointer(1);
                check(clGetProgramInfo(program, CL_PROGRAM_BINARY_SIZES, sizes, null), "clGetProgramInfo");
                ByteBuffer binary = MemoryUtil.memAlloc((int) sizes.get(0));
                try {
                    check(clGetProgramInfo(program, CL_PROGRAM_BINARIES, stack.pointers(binary), null), "clGetProgramInfo");
                    // The buffer's position stays at 0, so remaining() is the full reported binary
                    // size.
                    byte[] bytes = new byte[binary.remaining()];
                    binary.get(bytes);
                    return bytes;
                } finally {
                    MemoryUtil.memFree(binary);
                }
            }
        }

        // Samplers close a session from the stopping thread while the runtime thread may be using
        // it, so every use holds the session's lock and fails once it is closed.
        private void checkOpen() {
            if (closed) throw new IllegalStateException("OpenCL session is closed");
        }

        synchronized DeviceBuffer allocate(BufferAccess access, long bytes) {
            checkOpen();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                var code = stack.mallocInt(1);
                // Math.max gives a zero-byte request a 4-byte device buffer, while the tracked
                // size keeps the requested value. For example, bytes 0 gives bytes() of 0.
                long memory = clCreateBuffer(context, access.flags, Math.max(4L, bytes), code);
                // Copied into the shared status slot so that track's check sees this call's
                // status.
                error[0] = code.get(0);
                return track(memory, bytes);
            }
        }

        synchronized DeviceBuffer upload(int[] values) {
            checkOpen();
            // clCreateBuffer rejects size 0, so an empty array gets a one-element buffer.
            int[] data = values.length == 0 ? new int[1] : values;
            return track(clCreateBuffer(context, CL_MEM_READ_ONLY | CL_MEM_COPY_HOST_PTR, data, error), data.length * 4L);
        }

        synchronized DeviceBuffer upload(double[] values) {
            checkOpen();
            double[] data = values.length == 0 ? new double[1] : values;
            // Same as the int upload, at 8 bytes per double.
            return track(clCreateBuffer(context, CL_MEM_READ_ONLY | CL_MEM_COPY_HOST_PTR, data, error), data.length * 8L);
        }

        private DeviceBuffer track(long memory, long bytes) {
            // The status is checked before tracking, so a failed creation never enters the list
            // that close releases.
            check(error[0], "clCreateBuffer");
            DeviceBuffer buffer = new DeviceBuffer(this, memory, bytes);
            buffers.add(buffer);
            return buffer;
        }

        synchronized void writeInts(DeviceBuffer buffer, int[] values) {
            checkOpen();
            // Blocking write from offset 0 of the whole array. It returns once the transfer is
            // done.
            check(clEnqueueWriteBuffer(queue, buffer.memory, true, 0L, values, null, null), "clEnqueueWriteBuffer");
        }

        synchronized int[] readInts(DeviceBuffer buffer, int count) {
            checkOpen();
            int[] values = new int[count];
            // Blocking read of count ints, 4 bytes each, from offset 0. The buffer must hold at
            // least that many bytes.
            check(clEnqueueReadBuffer(queue, buffer.memory, true, 0L, values, null, null), "clEnqueueReadBuffer");
            return values;
        }

        synchronized float[] readFloats(DeviceBuffer buffer, int count) {
            checkOpen();
            float[] values = new float[count];
            // Blocking read of count floats, 4 bytes each, from offset 0.
            check(clEnqueueReadBuffer(queue, buffer.memory, true, 0L, values, null, null), "clEnqueueReadBuffer");
            return values;
        }

        /** Runs the kernel to completion and returns its device time in nanoseconds. */
        synchronized long execute(String kernel, List<DeviceBuffer> args, int globalSize) {
            // Holding the lock through the wait keeps other session calls out until this kernel
            // finishes. The event is released on exit.
            try (Event event = enqueue(kernel, args, globalSize)) {
                return event.nanos();
            }
        }

        /** Enqueues the kernel behind earlier work; the in-order queue keeps dependent launches ordered. */
        synchronized Event enqueue(String kernel, List<DeviceBuffer> args, int globalSize) {
            checkOpen();
            Long handle = kernels.get(kernel);
            // A name that build did not create is rejected here.
            if (handle == null) throw new IllegalArgumentException("Unknown kernel " + kernel);
            for (int i = 0; i < args.size(); i++) {
                // Every argument is bound as a buffer handle, at the position it has in the list.
                check(clSetKernelArg1p(handle, i, args.get(i).memory), "clSetKernelArg");
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer event = stack.mallocPointer(1);
                // One-dimensional range of globalSize work items. The local size is left to the
                // implementation.
                check(clEnqueueNDRangeKernel(queue, handle, 1, null, stack.pointers(globalSize), null, null, event),
                        "clEnqueueNDRangeKernel " + kernel);
                // The caller owns the returned Event and must close it to release the CL event.
                return new Event(this, event.get(0));
            }
        }

        @Override
        public synchronized void close() {
            // Repeated closes return here, so each object is released once.
            if (closed) return;
            closed = true;
            // Waits for every queued command before releasing objects those commands may still
            // use.
            clFinish(queue);
            // Iterates over a copy because DeviceBuffer.close removes each buffer from this list.
            new ArrayList<>(buffers).forEach(DeviceBuffer::close);
            kernels.values().forEach(kernel -> clReleaseKernel(kernel));
            kernels.clear();
            if (program != 0L) clReleaseProgram(program);
            program = 0L;
            clReleaseCommandQueue(queue);
            clReleaseContext(context);
        }
    }

    static final class DeviceBuffer implements AutoCloseable {
        private final Session session;
        private final long memory;
        private final long bytes;

        private DeviceBuffer(Session session, long memory, long bytes) {
            this.session = session;
            this.memory = memory;
            this.bytes = bytes;
        }

        long bytes() {
            return bytes;
        }

        @Override
        public void close() {
            synchronized (session) {
                // Locks the session, the same lock its synchronized methods hold. remove returns
                // false once the buffer has been released, so the memory is released only once.
                if (session.buffers.remove(this)) clReleaseMemObject(memory);
            }
        }
    }

    /** A launched kernel; closing it releases the event. */
    static final class Event implements AutoCloseable {
        private final Session session;
        private final long event;

        private Event(Session session, long event) {
            this.session = session;
            this.event = event;
        }

        long nanos() {
            // Waits for the kernel to finish before reading its profiling times, which the queue's
            // profiling flag makes available.
            check(clWaitForEvents(event), "clWaitForEvents");
            long[] start = new long[1];
            long[] end = new long[1];
            check(clGetEventProfilingInfo(event, CL_PROFILING_COMMAND_START, start, null), "clGetEventProfilingInfo");
            check(clGetEventProfilingInfo(event, CL_PROFILING_COMMAND_END, end, null), "clGetEventProfilingInfo");
            // Device-side duration. A start of 1000 and an end of 251000 give 250000 ns.
            return end[0] - start[0];
        }

        @Override
        public void close() {
            synchronized (session) {
                // Released under the session lock so release does not run alongside other session
                // calls.
                clReleaseEvent(event);
            }
        }
    }
}
