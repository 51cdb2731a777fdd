// Stand-in for Minecraft's DensityBufferPool: recycles float arrays for volume sampling.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class DensityBufferPool {
    private final int capacity;
    private final ArrayDeque<float[]> free = new ArrayDeque<>();

    public DensityBufferPool(int capacity) { this.capacity = capacity; }

    public synchronized ScopedDensityBuffer acquire(int size) {
        for (Iterator<float[]> it = free.iterator(); it.hasNext(); ) {
            float[] array = it.next();
            if (array.length >= size && array.length <= size * 4L) {
                it.remove();
                return new ScopedDensityBuffer(array, size, this);
            }
        }
        return new ScopedDensityBuffer(new float[size], size, this);
    }

    synchronized void release(float[] array) {
        if (free.size() < capacity) free.push(array);
    }
}
