// Stand-in for the renderer's CommandEncoder: opens render passes and writes buffers.
package com.mojang.renderpearl.api.commands;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Vector4fc;

public final class CommandEncoder {
    private final GpuDevice device;

    public CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(device);
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor) {
        return new RenderPass(device);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Write of " + data.remaining() + " bytes into a slice of " + slice.length());
        }
        slice.buffer().write(slice.offset(), data);
    }
}
