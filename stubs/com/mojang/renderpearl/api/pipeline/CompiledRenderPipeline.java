// Stand-in for the renderer's CompiledRenderPipeline: a pipeline whose shader sources were found.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline() {
}
