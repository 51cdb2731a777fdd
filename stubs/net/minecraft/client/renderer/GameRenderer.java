// Stand-in for Minecraft's GameRenderer: each frame draws the level (world render events and gizmos) and then the screen.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.platform.Lighting;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.gizmos.Gizmos;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Lighting lighting = new Lighting();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private List<Gizmos.Gizmo> gizmos = List.of();
    private GuiGraphicsExtractor gui = new GuiGraphicsExtractor();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The level is drawn only when asked and a level is loaded; the screen, if any, is drawn over it. */
    public void extract(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel && minecraft.level != null) {
            WorldRenderEvents.END.invoker().onEnd(minecraft);
        }
        gizmos = Gizmos.endFrame();
        gui = new GuiGraphicsExtractor();
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.extractRenderState(gui, -1, -1, deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    public Lighting lighting() {
        return lighting;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    /** Host hook: the gizmos of the last frame. */
    public List<Gizmos.Gizmo> gizmos() {
        return gizmos;
    }

    /** Host hook: the GUI draws of the last frame. */
    public GuiGraphicsExtractor gui() {
        return gui;
    }
}
