// Stand-in for Minecraft's DensityBuffer: float storage for a sampled volume.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.Arrays;

public class DensityBuffer {
    protected final float[] data;
    private final int size;

    protected DensityBuffer(float[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public float get(int index) { return data[index]; }

    public void set(int index, float value) { data[index] = value; }

    public void setRange(int start, int length, float value) { Arrays.fill(data, start, start + length, value); }

    public int size() { return size; }
}
