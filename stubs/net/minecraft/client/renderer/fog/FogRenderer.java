// Stand-in for Minecraft's FogRenderer: a uniform buffer per fog mode.
package net.minecraft.client.renderer.fog;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

public final class FogRenderer implements AutoCloseable {
    private final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Fog", 136, 16L * FogMode.values().length);

    public GpuBufferSlice getBuffer(FogMode mode) {
        return buffer.slice(16L * mode.ordinal(), 16);
    }

    @Override
    public void close() {
        buffer.close();
    }

    /**
     * Only NONE exists here; Minecraft also has a WORLD mode.
     */
    public enum FogMode {
        NONE
    }
}
