// Stand-in for the renderer's GpuBuffer: a block of memory that keeps the bytes written into it; no GPU behind it.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public final class GpuBuffer implements AutoCloseable {
    private final String label;
    private final byte[] data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.data = new byte[Math.toIntExact(size)];
    }

    public GpuBufferSlice slice() {
        return slice(0, data.length);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IndexOutOfBoundsException(label + ": slice " + offset + "+" + length + " of " + data.length);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    /** Copies the remaining bytes of the source to the offset. */
    public void write(long offset, ByteBuffer source) {
        if (closed) throw new IllegalStateException(label + " is closed");
        source.duplicate().get(data, Math.toIntExact(offset), source.remaining());
    }

    @Override
    public void close() {
        closed = true;
    }
}
