/*
 * Renders atlas tiles into two offscreen colour-and-depth targets and then shows the result in the
 * GUI. The draw and blit methods read those targets and the cached pipelines, so resize and
 * updatePipelines must run first. draw fills the terrain target, cleared to a fixed background,
 * with solid terrain sections and seams. It fills the overlay target, cleared to transparent, with
 * the remaining terrain sections and road instances, then blends the overlay target into the
 * terrain colour using both depth textures. The static helpers build and fill the per-tile buffers
 * that draw later reads.
 */
package net.syralia.roadweaver.client.atlas;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.DynamicGpuData;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class AtlasCanvas implements AutoCloseable {
    /**
     * Clear colour of the terrain target, so pixels that no tile covers keep this colour through
     * to the blit.
     */
    private static final Optional<Vector4fc> BACKGROUND = Optional.of(
            new Vector4f(0.108F, 0.155F, 0.169F, 1.0F)
    );
    private static final Optional<Vector4fc> TRANSPARENT = Optional.of(new Vector4f());

    private final AtlasPlayer player = new AtlasPlayer();

    private TextureTarget terrain;
    private TextureTarget overlays;
    private GpuBuffer roadViewport;
    private CompiledRenderPipeline terrainPipeline;
    private CompiledRenderPipeline roadsPipeline;
    private CompiledRenderPipeline compositePipeline;
    /**
     * One transform per batch slot plus one for seams; the array is reused across frames and
     * reallocated only when that count changes.
     */
    private DynamicGpuData.Transform[] uniforms = new DynamicGpuData.Transform[0];

    /**
     * Buffers of one tile mesh: faces counts 32-byte terrain instances and instances counts road
     * instances. Either buffer is null when it was allocated with zero words, which is why close
     * checks both.
     */
    record Draw(
            GpuBuffer terrain,
            GpuBuffer roads,
            int faces,
            int opaque,
            int instances
    ) implements AutoCloseable {

        @Override
        public void close() {
            if (terrain != null) {
                terrain.close();
            }
            if (roads != null) {
                roads.close();
            }
        }
    }

    /**
     * Returns false when the existing targets already have this size, and true after recreating
     * both. Checking only the terrain size is enough because both targets are created and freed
     * together.
     */
    boolean resize(int width, int height) {
        if (this.overlays != null && this.terrain.width == width && this.terrain.height == height) {
            return false;
        }
        freeTargets();
        this.terrain = new TextureTarget("RoadWeaver terrain", width, height,
                GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        this.overlays = new TextureTarget("RoadWeaver overlays", width, height,
                GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        return true;
    }

    /**
     * Returns true when any freshly fetched compiled pipeline differs by identity from the cached
     * one, so the caller can tell that the pipelines were replaced.
     */
    boolean updatePipelines() {
        final var nextTerrain = RenderSystem.getCompiledPipeline(AtlasPipeline.TERRAIN);
        final var nextRoads = RenderSystem.getCompiledPipeline(AtlasPipeline.ROADS);
        final var nextComposite = RenderSystem.getCompiledPipeline(AtlasPipeline.COMPOSITE);
        final boolean replaced = this.terrainPipeline != nextTerrain
                || this.roadsPipeline != nextRoads
                || this.compositePipeline != nextComposite;
        this.terrainPipeline = nextTerrain;
        this.roadsPipeline = nextRoads;
        this.compositePipeline = nextComposite;
        return replaced;
    }

    void draw(List<AtlasScene.Slot> batch, AtlasCamera camera, int width, int height,
            boolean roads, Draw seams, DynamicGpuData.Transform transform) {
        // Slot i uses uniform entry i and seams take the last entry; with 3 slots and seams, count
        // is 4 and seams use index 3.
        final int count = batch.size() + (seams == null ? 0 : 1);
        if (this.uniforms.length != count) {
            this.uniforms = new DynamicGpuData.Transform[count];
        }
        for (int i = 0; i < batch.size(); i++) {
            this.uniforms[i] = batch.get(i).transform(camera, width, height);
        }
        if (seams != null) {
            this.uniforms[count - 1] = transform;
        }
        // A count of 0 means an empty batch and no seams, so the null array is never indexed
        // below.
        final GpuBufferSlice[] transforms = count == 0
                ? null
                : RenderSystem.getDynamicUniforms().writeTransforms(this.uniforms);
        final CommandEncoder commands = RenderSystem.getDevice().createCommandEncoder();
        // Written under the same condition as the road loop in the overlay pass, so the viewport
        // buffer exists whenever it is bound.
        if (roads && !batch.isEmpty()) {
            writeViewport(commands, camera, width, height);
        }
        // Terrain pass first, then overlay pass; each slot's sections are drawn in both, with
        // solid set by the pass, so each face range lands in exactly one target.
        final boolean[] pass = { true, false };
        for (final boolean terrainPass : pass) {
            final TextureTarget target = terrainPass ? this.terrain : this.overlays;
            final Optional<Vector4fc> clear = terrainPass ? BACKGROUND : TRANSPARENT;
            try (final RenderPass render = commands.createRenderPass(() -> "RoadWeaver atlas layers",
                    target.getColorTextureView(), clear, target.getDepthTextureView(), OptionalDouble.of(1.0D))) {
                render.setPipeline(this.terrainPipeline);
                for (int i = 0; i < batch.size(); i++) {
                    final AtlasScene.Slot slot = batch.get(i);
                    // Overlay-keyed slots and slots without an uploaded mesh add nothing to either
                    // target.
                    if (slot.key.overlay() || slot.draw == null) {
                        continue;
                    }
                    render.setUniform("DynamicTransforms", transforms[i]);
                    drawSections(render, slot, terrainPass);
                }
                // Seam faces go only into the terrain target, as the single range from face 0 to
                // seams.faces().
                if (terrainPass && seams != null) {
                    render.setUniform("DynamicTransforms", transforms[count - 1]);
                    drawFaces(render, seams.terrain(), 0, seams.faces());
                }
                if (!terrainPass && roads && !batch.isEmpty()) {
                    render.setPipeline(this.roadsPipeline);
                    render.setUniform("AtlasViewport", this.roadViewport);
                    for (int i = 0; i < batch.size(); i++) {
                        final Draw draw = batch.get(i).draw;
                        if (draw == null || draw.roads() == null) {
                            continue;
                        }
                        render.setUniform("DynamicTransforms", transforms[i]);
                        render.setVertexBuffer(0, draw.roads().slice());
                        // Each road line is one instance of four vertices read from the road
                        // buffer.
                        render.draw(4, draw.instances(), 0, 0);
                    }
                }
            }
        }
        // Runs after both layer passes, so the composite samples finished overlay colour and
        // depth.
        blendOverlays(commands);
    }

    /**
     * slot.sections holds cumulative face end offsets: the first half for solid sections, the
     * second half for the rest, which follow all solid faces in the same buffer. Each run of
     * consecutive set bits in slot.drawn becomes one draw. Example: sections [10,25,40,45,50,60]
     * and bits 1–2 give solid faces 10 to 40 and other faces 45 to 60; non-solid section 0 starts
     * at 40, the last solid end.
     */
    private static void drawSections(RenderPass render, AtlasScene.Slot slot, boolean solid) {
        final Draw draw = slot.draw;
        final int parts = slot.sections.length / 2;
        final int offset = solid ? 0 : parts;
        for (int section = slot.drawn.nextSetBit(0);
             section >= 0;
             section = slot.drawn.nextSetBit(section)) {
            final int end = slot.drawn.nextClearBit(section);
            final int first = section == 0 && solid ? 0 : slot.sections[offset + section - 1];
            final int last = slot.sections[offset + end - 1];
            drawFaces(render, draw.terrain(), first, last);
            // Jump to the clear bit that ends the run; the loop update then searches for the next
            // set bit from there.
            section = end;
        }
    }

    /**
     * Draws faces first (inclusive) to last (exclusive) as four-vertex instances, binding a slice
     * at 32 bytes per face so instance 0 is face first; an empty or reversed range draws nothing.
     */
    private static void drawFaces(RenderPass render, GpuBuffer terrain, int first, int last) {
        if (last <= first) {
            return;
        }
        final int stride = 32;
        render.setVertexBuffer(0, terrain.slice((long) first * stride,
                (long) (last - first) * stride));
        render.draw(4, last - first, 0, 0);
    }

    /**
     * Creates the 16-byte buffer on first use, then rewrites it on each call with half width, half
     * height, camera scale and an overhead flag of 1 or 0, all as floats.
     */
    private void writeViewport(CommandEncoder commands, AtlasCamera camera, int width, int height) {
        if (this.roadViewport == null) {
            this.roadViewport = RenderSystem.getDevice().createBuffer(() -> "RoadWeaver road viewport",
                    136, 16L);
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final ByteBuffer data = stack.malloc(4 * Float.BYTES);
            data.putFloat(width * 0.5F)
                    .putFloat(height * 0.5F)
                    .putFloat((float) camera.scale)
                    .putFloat(camera.overhead ? 1.0F : 0.0F)
                    .flip();
            commands.writeToBuffer(this.roadViewport.slice(), data);
        }
    }

    /**
     * Draws three vertices with no vertex buffer into the terrain colour without clearing it,
     * sampling terrain depth and overlay colour and depth with nearest filtering.
     */
    private void blendOverlays(CommandEncoder commands) {
        final GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (RenderPass pass = commands.createRenderPass(() -> "RoadWeaver atlas composite",
                this.terrain.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(this.compositePipeline);
            pass.setUniform("TerrainDepth", this.terrain.getDepthTextureView(), sampler);
            pass.setUniform("OverlayColor", this.overlays.getColorTextureView(), sampler);
            pass.setUniform("OverlayDepth", this.overlays.getDepthTextureView(), sampler);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * The v coordinates run from 1 to 0, flipping the target vertically on screen; the player
     * object then draws over the copied terrain.
     */
    void blit(GuiGraphicsExtractor graphics, Minecraft client, AtlasCamera camera,
              int width, int height, int bottom, float partialTick) {
        graphics.blit(this.terrain.getColorTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), 0, 0, width, height,
                0.0F, 1.0F, 1.0F, 0.0F);
        this.player.blit(graphics, client, camera, this.terrain, width, height, bottom, partialTick);
    }

    /**
     * faces and instances are the word totals divided by the per-face and per-line word sizes. If
     * creating the road buffer throws, the terrain buffer already created is closed before
     * rethrowing, so a failed allocation leaves no buffer open.
     */
    static Draw allocate(int terrainWords, int opaque, int roadWords) {
        final GpuBuffer terrain = buffer("RoadWeaver terrain", terrainWords);
        try {
            return new Draw(
                    terrain,
                    buffer("RoadWeaver roads", roadWords),
                    terrainWords / AtlasMesh.WORDS_PER_FACE,
                    opaque,
                    roadWords / AtlasRoadMesh.WORDS_PER_LINE
            );
        } catch (RuntimeException failure) {
            if (terrain != null) {
                terrain.close();
            }
            throw failure;
        }
    }

    /**
     * Returns null for zero words, so an empty mesh has no buffer; otherwise the size is four
     * bytes per word.
     */
    private static GpuBuffer buffer(String label, int words) {
        return words == 0 ? null : RenderSystem.getDevice().createBuffer(() -> label,
                40,
                words * 4L);
    }

    /**
     * Copies words[offset, offset + length) to the same word position in the buffer; offset 10
     * with length 5 writes bytes 40 to 60. Zero length returns before allocating, and the off-heap
     * staging memory is freed in finally even when the write throws.
     */
    static void upload(GpuBuffer buffer, int[] words, int offset, int length) {
        if (length == 0) {
            return;
        }
        final int size = length * 4;
        final ByteBuffer bytes = MemoryUtil.memAlloc(size);
        try {
            bytes.asIntBuffer().put(words, offset, length);
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buffer.slice(offset * 4L, size), bytes);
        } finally {
            MemoryUtil.memFree(bytes);
        }
    }

    /**
     * Both fields are nulled so that a later resize sees no targets and rebuilds them.
     */
    private void freeTargets() {
        if (this.terrain != null) {
            this.terrain.destroyBuffers();
            this.terrain = null;
        }
        if (this.overlays != null) {
            this.overlays.destroyBuffers();
            this.overlays = null;
        }
    }

    /**
     * Releases the player, both targets and the viewport buffer; the compiled pipelines are not
     * closed here.
     */
    @Override
    public void close() {
        this.player.close();
        freeTargets();
        if (this.roadViewport != null) {
            this.roadViewport.close();
        }
    }
}
