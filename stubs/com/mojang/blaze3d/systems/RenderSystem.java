// Stand-in for blaze3d's RenderSystem: the renderer's global state (device, compiled pipelines, projection, fog, lights).
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static GpuBufferSlice shaderLights;
    private static GpuBufferSlice shaderFog;
    private static GpuBufferSlice projectionMatrix;
    private static ProjectionType projectionType = ProjectionType.ORTHOGRAPHIC;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    /** Pipelines are compiled when they are registered; an unregistered one has no compiled form. */
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        CompiledRenderPipeline compiled = RenderPipelines.compiled(pipeline);
        if (compiled == null) throw new IllegalStateException("Pipeline " + pipeline.getLocation() + " was never registered");
        return compiled;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static GpuBufferSlice getShaderLights() {
        return shaderLights;
    }

    public static void setShaderLights(GpuBufferSlice lights) {
        shaderLights = lights;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrix;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {
        projectionMatrix = matrix;
        projectionType = type;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        // Only projection and fog are bound here, and lights set through setShaderLights never
        // are, whereas the real RenderSystem also binds its Lighting and Globals uniforms.
        if (projectionMatrix != null) pass.setUniform("Projection", projectionMatrix);
        if (shaderFog != null) pass.setUniform("Fog", shaderFog);
    }

    public static final class SamplerCache {
        private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

        public synchronized GpuSampler getClampToEdge(FilterMode filter) {
            return clampToEdge.computeIfAbsent(filter, ignored -> new GpuSampler());
        }
    }

    public static final class DynamicUniforms {
        private static final int TRANSFORM_BYTES = 16 * 4 * 2 + 4 * 4 + 4 * 4;

        private final ByteBuffer bytes = ByteBuffer.allocateDirect(TRANSFORM_BYTES).order(ByteOrder.nativeOrder());

        /** Writes each transform's model-view and colour into a fresh buffer and returns one slice per transform. */
        public GpuBufferSlice[] writeTransforms(DynamicGpuData.Transform[] transforms) {
            // Each call creates a new buffer with slices packed every 160 bytes, whereas the real
            // DynamicUniforms writes into reused ring storage with slices aligned to the device's
            // uniform offset alignment.
            GpuBuffer buffer = DEVICE.createBuffer(() -> "Dynamic transforms", 128, (long) transforms.length * TRANSFORM_BYTES);
            GpuBufferSlice[] slices = new GpuBufferSlice[transforms.length];
            for (int i = 0; i < transforms.length; i++) {
                DynamicGpuData.Transform transform = transforms[i];
                bytes.clear();
                transform.modelView().get(0, bytes);
                transform.texMatrix().get(64, bytes);
                transform.color().get(128, bytes);
                transform.offset().get(144, bytes);
                slices[i] = buffer.slice((long) i * TRANSFORM_BYTES, TRANSFORM_BYTES);
                DEVICE.createCommandEncoder().writeToBuffer(slices[i], bytes);
            }
            return slices;
        }
    }
}
