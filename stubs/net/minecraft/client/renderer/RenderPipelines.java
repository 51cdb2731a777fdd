// Stand-in for Minecraft's RenderPipelines: the registered pipelines, compiled from their shader files when registered.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new ConcurrentHashMap<>();

    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .build());

    private RenderPipelines() {
    }

    /** Compiles the pipeline now, so a missing shader fails at start. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        COMPILED.computeIfAbsent(pipeline, p -> {
            requireShader(p.getVertexShader(), ".vsh");
            requireShader(p.getFragmentShader(), ".fsh");
            return new CompiledRenderPipeline();
        });
        return pipeline;
    }

    /** The compiled form, or null when the pipeline was never registered. */
    public static CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        return COMPILED.get(pipeline);
    }

    /** The game's own shaders ship with the game, which is not here; a mod's come from its resources. */
    private static void requireShader(Identifier shader, String extension) {
        if (shader.namespace().equals("minecraft")) return;
        String path = "/assets/" + shader.namespace() + "/shaders/" + shader.path() + extension;
        if (RenderPipelines.class.getResource(path) == null) throw new IllegalStateException("Missing shader " + path);
    }
}
