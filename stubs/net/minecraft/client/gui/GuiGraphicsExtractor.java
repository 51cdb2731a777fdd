// Stand-in for Minecraft's GuiGraphicsExtractor: collects one frame's GUI draws; it keeps the texts and draws no pixels.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public final class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();
    private final List<Sprite> sprites = new ArrayList<>();

    public void nextStratum() {
    }

    public void outline(int x, int y, int width, int height, int argb) {
    }

    /**
     * Draws and records nothing in this stub, so fills never show in texts() or sprites(), whereas
     * Minecraft fills the rectangle with the colour.
     */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    /**
     * No clipping happens in this stub, so text drawn outside the scissor area is still recorded;
     * Minecraft clips draws to it.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        texts.add(text.getString());
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        texts.add(text.getString());
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        sprites.add(new Sprite(sprite, x, y, width, height));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        texts.add(text.getString());
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Host hook: the texts drawn this frame, in order. */
    public List<String> texts() {
        return texts;
    }

    /** Host hook: the sprites drawn this frame. */
    public List<Sprite> sprites() {
        return sprites;
    }

    public record Sprite(Identifier id, int x, int y, int width, int height) {
    }
}
