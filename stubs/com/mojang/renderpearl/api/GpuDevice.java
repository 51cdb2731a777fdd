// Stand-in for the renderer's GPU device: creates buffers and command encoders, and counts the draws it is given.
package com.mojang.renderpearl.api;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;

public final class GpuDevice {
    private final DeviceInfo info = new DeviceInfo();
    private long instancesDrawn;

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** Called by render passes: one draw of this many instances. */
    public synchronized void drew(int instances) {
        instancesDrawn += instances;
    }

    /** Host hook: the instances drawn so far. */
    public synchronized long instancesDrawn() {
        return instancesDrawn;
    }

    public static final class DeviceInfo {
        /** Depth runs from -1 to 1, as in OpenGL. */
        public boolean isZZeroToOne() {
            return false;
        }
    }
}
