/*
 * Draws the local player's model into a small offscreen target covering only the player's patch of
 * the atlas map, then blits that patch back into the GUI. `blit` projects the interpolated player
 * position to the screen and sizes and places the patch in map pixels. It seeds the patch from the
 * map's color and depth using the PLAYER_REGION pipeline, then builds a projection that maps the
 * atlas camera onto the patch. The entity is rendered with the global projection, fog, lights and
 * model-view saved beforehand and restored afterwards. `prepareTarget` creates the GPU resources
 * lazily and `close` releases them; a later `blit` recreates them.
 */
package net.syralia.roadweaver.client.atlas;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.system.MemoryStack;

final class AtlasPlayer implements AutoCloseable {

    /**
     * Patch sizes are rounded up to multiples of this value, so the target is resized in steps
     * rather than on every small change of radius.
     */
    private static final int REGION_STEP = 32;

    /**
     * Reused every frame: `mapProjection` receives the atlas camera transform, and `projection` is
     * that transform remapped onto the patch.
     */
    private final Matrix4f mapProjection = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    /**
     * Collects the entity's draw submissions in `blit`; `renderEntity` consumes them through a
     * prepared frame.
     */
    private final SubmitNodeStorage submits = new SubmitNodeStorage();
    private final CameraRenderState entityCamera = new CameraRenderState();
    private final PoseStack pose = new PoseStack();

    /**
     * These four stay null until the first `prepareTarget`. `close` resets only `target`, which is
     * enough for `prepareTarget` to create all four again.
     */
    private TextureTarget target;
    private GpuBuffer region;
    private ProjectionMatrixBuffer projectionBuffer;
    private FogRenderer fog;

    void blit(GuiGraphicsExtractor graphics, Minecraft minecraft,
            AtlasCamera camera, TextureTarget map,
            int width, int height, int bottom, float partial) {
        LocalPlayer player = minecraft.player;
        // Nothing is drawn in overhead mode, without a player, or when `bottom`, the height used
        // for the scissor below, is not positive.
        if (camera.overhead || player == null || bottom <= 0) return;

        double px = Mth.lerp(partial, player.xOld, player.getX());
        double py = Mth.lerp(partial, player.yOld, player.getY());
        double pz = Mth.lerp(partial, player.zOld, player.getZ());
        double sx = camera.screenX(px, pz, width);
        double sy = camera.screenY(px, py, pz, height);
        // The radius is at least 3.5, or twice the larger bounding-box dimension, times
        // `camera.scale`, plus 2. For example, height 1.8 and width 0.6 give 3.6; at scale 4 that
        // is 14.4 + 2 = 16.4.
        double radius = Math.max(3.5, 2.0F
                * Math.max(player.getBbHeight(), player.getBbWidth()))
                * camera.scale + 2.0;
        // Skips the player when the square around it lies fully outside the drawable strip [0,
        // width) × [0, bottom).
        if (sx + radius < 0 || sx - radius >= width
                || sy + radius < 0 || sy - radius >= bottom) return;

        EntityRenderDispatcher entities = minecraft.getEntityRenderDispatcher();
        var interpolated = entities.extractEntity(player, partial);
        if (!(interpolated instanceof AvatarRenderState state)) return;
        // Clears the shadow, name tag, score text, outline and fire so that only the model itself
        // is drawn.
        state.shadowPieces.clear();
        state.nameTag = null;
        state.scoreText = null;
        state.outlineColor = 0;
        state.displayFireAnimation = false;
        // Full block and sky light
        state.lightCoords = 15728880;

        // These ratios convert GUI units to map texture pixels, since the map's resolution can
        // differ from the screen size.
        float pixelsPerX = (float) map.width / width;
        float pixelsPerZ = (float) map.height / height;
        // For example, radius 16.4 at 2 pixels per unit wants 32.8 pixels; 2 × 32.8 / 32 = 2.05
        // rounds up to 3, giving 96, capped at the map size.
        int playerWidth = regionSize(radius * pixelsPerX, map.width);
        int playerHeight = regionSize(radius * pixelsPerZ, map.height);
        // The patch is centered on the player and clamped inside the map. `regionSize` keeps the
        // patch no larger than the map, so the clamp range is never empty.
        int mapX = Math.clamp(
                Mth.floor(sx * pixelsPerX) - playerWidth / 2,
                0, map.width - playerWidth);
        int mapY = Math.clamp(
                Mth.floor(sy * pixelsPerZ) - playerHeight / 2,
                0, map.height - playerHeight);
        // Converts the top-down row `mapY` into a bottom-up row, which `seedRegion` and the
        // projection offset both use.
        int glY = map.height - mapY - playerHeight;

        // Must run before `seedRegion`, which reads the target size and writes to the `region`
        // buffer.
        prepareTarget(playerWidth, playerHeight);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        seedRegion(encoder, map, mapX, glY);

        // Flooring the position gives a block origin. The entity is submitted relative to that
        // origin, and the camera transform is built for the same origin, so both sides agree and
        // the floats stay small.
        int originX = Mth.floor(state.x);
        int originZ = Mth.floor(state.z);
        camera.transform(mapProjection, originX, originZ, width, height);
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        // Scales and offsets the map's clip space so the patch fills -1..1. For example, with map
        // width 512, patch 64 and mapX 0: m00 = 8 and m30 = 7, so the map's left edge (-1) maps to
        // -8 + 7 = -1, and the point 64 px in (-0.75) maps to -6 + 7 = 1. The z axis is flipped,
        // and shifted by 1 when the device uses 0..1 depth.
        projection.identity()
                .m00((float) map.width / playerWidth)
                .m11((float) map.height / playerHeight)
                .m22(-1f)
                .m30((map.width - 2f * mapX - playerWidth)
                        / playerWidth)
                .m31((map.height - 2f * glY - playerHeight)
                        / playerHeight)
                .m32(zeroToOne ? 1f : 0f)
                .mul(mapProjection);

        // The shared pose is reset before each submission, since it is reused across frames.
        pose.setIdentity();
        entities.submit(state, entityCamera,
                state.x - originX, state.y, state.z - originZ,
                pose, submits);
        renderEntity(minecraft, encoder);

        // The scissor confines the blit to the strip above `bottom`.
        graphics.nextStratum();
        graphics.enableScissor(0, 0, width, bottom);
        Matrix3x2fStack guiPose = graphics.pose();
        guiPose.pushMatrix();
        // Maps the patch back from map pixels to GUI units. The texture coordinates run from 1 to
        // 0 on one axis, which flips the target's bottom-up rows.
        guiPose.translate(mapX / pixelsPerX, mapY / pixelsPerZ);
        guiPose.scale(1f / pixelsPerX, 1f / pixelsPerZ);
        graphics.blit(target.getColorTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(
                        FilterMode.NEAREST),
                0, 0, playerWidth, playerHeight, 0f, 1f, 1f, 0f);
        guiPose.popMatrix();
        graphics.disableScissor();
    }

    /**
     * Doubles the radius into a diameter, rounds up to a multiple of REGION_STEP and caps at
     * `limit`. A capped size may therefore not be a multiple of the step.
     */
    private static int regionSize(double wanted, int limit) {
        return Math.min(limit,
                (int) Math.ceil(2.0 * wanted / REGION_STEP) * REGION_STEP);
    }

    /**
     * The first call creates all four resources at the requested size, including a 16-byte uniform
     * buffer. Later calls only resize the target when its size changes.
     */
    private void prepareTarget(int width, int height) {
        if (target == null) {
            target = new TextureTarget("RoadWeaver atlas player",
                    width, height, GpuFormat.RGBA8_UNORM,
                    GpuFormat.D32_FLOAT);
            region = RenderSystem.getDevice().createBuffer(
                    () -> "RoadWeaver player region",
                    136, 16L);
            projectionBuffer = new ProjectionMatrixBuffer("RoadWeaver atlas player");
            fog = new FogRenderer();
            return;
        }
        if (target.width != width || target.height != height) {
            target.resize(width, height);
        }
    }

    /**
     * Writes the patch origin and size as fractions of the map, with the origin row already
     * bottom-up. It then fills the target from the map's color and depth before the model pass
     * draws on top.
     */
    private void seedRegion(CommandEncoder encoder, TextureTarget map,
            int x, int y) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer bytes = stack.malloc(16);
            bytes.putFloat((float) x / map.width)
                    .putFloat((float) y / map.height)
                    .putFloat((float) target.width / map.width)
                    .putFloat((float) target.height / map.height);
            // `flip` sets the limit to the 16 written bytes and rewinds to 0, so `writeToBuffer`
            // receives exactly the four floats.
            encoder.writeToBuffer(region.slice(), bytes.flip());
        }
        GpuSampler sampler = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST);
        // No clear values are passed, so the target's contents come from this draw alone.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "RoadWeaver atlas player region",
                target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(
                    AtlasPipeline.PLAYER_REGION));
            pass.setUniform("AtlasPlayerRegion", region);
            pass.setUniform("MapColor",
                    map.getColorTextureView(), sampler);
            pass.setUniform("TerrainDepth",
                    map.getDepthTextureView(), sampler);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Everything global that is overwritten here (projection and its type, fog, lights,
     * model-view) is restored in the finally block, so GUI drawing afterwards sees its own state
     * even if rendering throws.
     */
    private void renderEntity(Minecraft minecraft, CommandEncoder encoder) {
        GpuBufferSlice lighting = RenderSystem.getShaderLights();
        GpuBufferSlice previousFog = RenderSystem.getShaderFog();
        GpuBufferSlice previousProjection =
                RenderSystem.getProjectionMatrixBuffer();
        ProjectionType previousType = RenderSystem.getProjectionType();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix().identity();

        try {
            RenderSystem.setProjectionMatrix(
                    projectionBuffer.getBuffer(projection),
                    ProjectionType.ORTHOGRAPHIC);
            RenderSystem.setShaderFog(fog.getBuffer(FogRenderer.FogMode.NONE));
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            try (FeatureRenderDispatcher.PreparedFrame frame =
                            minecraft.gameRenderer.featureRenderDispatcher()
                                    .prepareFrame(submits);
                    RenderPass pass = encoder.createRenderPass(
                            () -> "RoadWeaver atlas player model",
                            target.getColorTextureView(), Optional.empty(),
                            target.getDepthTextureView(), OptionalDouble.empty())) {
                // The submitted features are executed as solid, then translucent, then
                // translucent-after-terrain, all into the same pass and target.
                RenderSystem.bindDefaultUniforms(pass);
                frame.executeSolid(pass);
                frame.executeTranslucent(pass);
                frame.executeTranslucentAfterTerrain(pass);
            }
        } finally {
            RenderSystem.setProjectionMatrix(previousProjection, previousType);
            RenderSystem.setShaderFog(previousFog);
            RenderSystem.setShaderLights(lighting);
            modelView.popMatrix();
        }
    }

    /**
     * Calling this a second time does nothing, because `target` is null after the first call.
     */
    @Override
    public void close() {
        if (target != null) {
            target.destroyBuffers();
            region.close();
            projectionBuffer.close();
            fog.close();
            target = null;
        }
    }
}
