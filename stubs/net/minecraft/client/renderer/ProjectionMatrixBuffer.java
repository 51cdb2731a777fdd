// Stand-in for Minecraft's ProjectionMatrixBuffer: a uniform buffer holding one projection matrix.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

/**
 * Each getBuffer call writes the matrix's 64 bytes into one shared GPU buffer and returns its
 * slice.
 */
public final class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;
    private final ByteBuffer bytes = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());

    public ProjectionMatrixBuffer(String label) {
        buffer = RenderSystem.getDevice().createBuffer(() -> label + " projection", 136, 64);
    }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        projection.get(bytes);
        GpuBufferSlice slice = buffer.slice();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, bytes);
        return slice;
    }

    @Override
    public void close() {
        buffer.close();
    }
}
