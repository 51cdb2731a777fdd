// Stand-in for Minecraft's ScopedDensityBuffer: a density buffer lent by a pool and returned on close.
package net.minecraft.world.level.levelgen.densityfunction;

public final class ScopedDensityBuffer extends DensityBuffer implements AutoCloseable {
    private final DensityBufferPool pool;
    private boolean closed;

    ScopedDensityBuffer(float[] data, int size, DensityBufferPool pool) {
        super(data, size);
        this.pool = pool;
    }

    @Override
    public void close() {
        if (!closed && pool != null) pool.release(data);
        closed = true;
    }
}
