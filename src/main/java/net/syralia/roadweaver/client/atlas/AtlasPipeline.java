/*
 * Declares four render pipelines for the atlas, all built when the class initializes. TERRAIN and
 * ROADS draw triangle strips from per-record vertex data, with depth testing and the shared
 * dynamic transforms layout. ROADS also binds an AtlasViewport uniform buffer. COMPOSITE and
 * PLAYER_REGION pair the built-in screenquad vertex shader, named by a bare string, with
 * roadweaver fragment shaders that sample the bound textures. AtlasPlayer draws PLAYER_REGION with
 * a three-vertex call to fill its offscreen target from the map.
 */
package net.syralia.roadweaver.client.atlas;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/** Render pipelines used by the atlas view. */
public final class AtlasPipeline {

    /**
     * Each record holds two RGB32 float triples ("Minimum", "Maximum"), an RGBA8 color and an R32
     * unsigned word: 12 + 12 + 4 + 4 = 32 bytes. Culling is off, so the winding order of the strip
     * does not matter. The LESS_THAN_OR_EQUAL compare lets fragments at equal depth still pass.
     */
    public static final RenderPipeline TERRAIN = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath(
                    "roadweaver", "pipeline/atlas"))
            .withVertexShader(Identifier.fromNamespaceAndPath(
                    "roadweaver", "core/atlas"))
            .withFragmentShader(Identifier.fromNamespaceAndPath(
                    "roadweaver", "core/atlas"))
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(new DepthStencilState(
                    CompareOp.LESS_THAN_OR_EQUAL, true))
            .withVertexBinding(0, VertexFormat.builder(1)
                    .addAttribute("Minimum", GpuFormat.RGB32_FLOAT)
                    .addAttribute("Maximum", GpuFormat.RGB32_FLOAT)
                    .addAttribute("Color", GpuFormat.RGBA8_UNORM)
                    .addAttribute("FaceData", GpuFormat.R32_UINT)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLE_STRIP)
            .withCull(false)
            .build();

    /**
     * Each record holds three RGB32 float triples and an RGBA8 color: 40 bytes, which is the ten
     * 32-bit words AtlasRoadMesh.build writes per line. The second bind group adds the
     * AtlasViewport uniform buffer on top of the dynamic transforms.
     */
    public static final RenderPipeline ROADS = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath(
                    "roadweaver", "pipeline/atlas_roads"))
            .withVertexShader(Identifier.fromNamespaceAndPath(
                    "roadweaver", "core/atlas_roads"))
            .withFragmentShader(Identifier.fromNamespaceAndPath(
                    "roadweaver", "core/atlas_roads"))
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("AtlasViewport", UniformType.UNIFORM_BUFFER)
                    .build())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(new DepthStencilState(
                    CompareOp.LESS_THAN_OR_EQUAL, true))
            .withVertexBinding(0, VertexFormat.builder(1)
                    .addAttribute("Start", GpuFormat.RGB32_FLOAT)
                    .addAttribute("End", GpuFormat.RGB32_FLOAT)
                    .addAttribute("Stroke", GpuFormat.RGB32_FLOAT)
                    .addAttribute("Color", GpuFormat.RGBA8_UNORM)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLE_STRIP)
            .withCull(false)
            .build();

    /**
     * This pipeline has no depth state. It samples terrain depth together with overlay color and
     * depth, and writes through translucent blending so its output is combined with what is
     * already in the target.
     */
    public static final RenderPipeline COMPOSITE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath(
                    "roadweaver", "pipeline/atlas_composite"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath(
                    "roadweaver", "core/atlas_composite"))
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("TerrainDepth",
                            UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("OverlayColor",
                            UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("OverlayDepth",
                            UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withColorTargetState(
                    new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * ALWAYS_PASS lets every fragment through whatever depth the target already holds, so the draw
     * can overwrite the whole target. AtlasPlayer.seedRegion binds the 16-byte region buffer plus
     * the map's color and depth textures to it.
     */
    public static final RenderPipeline PLAYER_REGION = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath(
                    "roadweaver", "pipeline/atlas_player_region"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath(
                    "roadweaver", "core/atlas_player_region"))
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("AtlasPlayerRegion",
                            UniformType.UNIFORM_BUFFER)
                    .withUniform("MapColor",
                            UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("TerrainDepth",
                            UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(new DepthStencilState(
                    CompareOp.ALWAYS_PASS, true))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    private AtlasPipeline() {}
}
