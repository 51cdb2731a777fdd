// Stand-in for the renderer's RenderPass: keeps the pipeline, uniforms and vertex buffer it is given; draws no pixels.
package com.mojang.renderpearl.api.commands;

import java.util.HashMap;
import java.util.Map;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final Map<String, Object> uniforms = new HashMap<>();
    private CompiledRenderPipeline pipeline;
    private boolean closed;

    RenderPass(GpuDevice device) {
        this.device = device;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        uniforms.put(name, texture);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        uniforms.put("vertex" + slot, slice);
    }

    /** A draw needs an open pass, as on a real device. */
    public void draw(int vertices, int instances, int firstVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("Draw in a closed pass");
        device.drew(instances);
    }

    @Override
    public void close() {
        closed = true;
    }
}
