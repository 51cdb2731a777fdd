/*
 * Draws structure marker icons over the atlas view and reports which icon lies under a point. Each
 * extract call derives the icon size from the camera, has the scene visit every marker, and turns
 * each marker that lands on screen into an Icon, reusing Icon objects from earlier frames. It then
 * paints a black square with the marker's sprite inside for each one. pick and outline read the
 * positions, size and bounds left by the latest extract, so they give results for the last drawn
 * frame.
 */
package net.syralia.roadweaver.client.atlas;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.syralia.roadweaver.map.atlas.AtlasTile;

final class AtlasStructureOverlay {
    private static final int ICON_PADDING = 1;
    private final AtlasCamera camera;
    private final List<Icon> icons = new ArrayList<>();
    private final Consumer<AtlasTile.Marker> place = this::place;
    private int count;
    private int size;
    private int width;
    private int height;
    private int bottom;

    AtlasStructureOverlay(AtlasCamera camera) {
        this.camera = camera;
    }

    void extract(
            GuiGraphicsExtractor graphics, AtlasScene scene,
            int width, int height, int bottom
    ) {
        this.width = width;
        this.height = height;
        this.bottom = bottom;
        int fullSize = camera.overhead ? 20 : 24;
        // The sprite grows with the square root of the zoom and is clamped to between 12 pixels
        // and the full size; for example, with a full size of 24, scale 1 gives 24 times 0.5,
        // which is 12, scale 4 gives 24, and scale 16 would give 48 but is capped at 24.
        int spriteSize = Math.clamp((int) Math.round(fullSize * Math.sqrt(camera.scale / 4.0)), 12, fullSize);
        size = spriteSize + ICON_PADDING * 2;
        int previous = count;
        count = 0;
        scene.forEachMarker(place);
        // Slots past the new count drop the markers they held last frame, so stale markers are not
        // kept alive, while the Icon objects stay for reuse.
        for (int i = count; i < previous; i++) icons.get(i).marker = null;
        // Clipping stops at bottom, the same limit place uses to cull, so icons never paint below
        // that edge.
        graphics.enableScissor(0, 0, width, bottom);
        for (int i = 0; i < count; i++) {
            Icon icon = icons.get(i);
            graphics.fill(icon.x, icon.y, icon.x + size, icon.y + size, 0xff000000);
            graphics.blitSprite(
                    RenderPipelines.GUI_TEXTURED, AtlasStructureIcons.get(icon.marker),
                    icon.x + ICON_PADDING, icon.y + ICON_PADDING, spriteSize, spriteSize
            );
        }
        graphics.disableScissor();
    }

    private void place(AtlasTile.Marker marker) {
        if (!AtlasTile.Marker.showsIcon(marker.name())) return;
        int x = (int) Math.round(camera.screenX(marker.x(), marker.z(), width)) - size / 2;
        // The icon is centred horizontally on the marker and its last pixel row sits on the
        // marker's projected screen point, so it appears to stand on the spot.
        int y = (int) Math.round(camera.screenY(marker.x(), marker.y(), marker.z(), height)) - size + 1;
        // Icons that lie fully outside the area from the top-left corner to width by bottom are
        // skipped, since they could never be seen.
        if (x >= width || y >= bottom || x + size <= 0 || y + size <= 0) return;
        // The list only grows when every existing Icon is already used this frame.
        if (count == icons.size()) icons.add(new Icon());
        Icon icon = icons.get(count++);
        icon.marker = marker;
        icon.x = x;
        icon.y = y;
    }

    AtlasTile.Marker pick(double x, double y) {
        if (x < 0 || x >= width || y < 0 || y >= bottom) return null;
        // Searching from the end finds the icon drawn last, which is the one on top where icons
        // overlap.
        for (int i = count - 1; i >= 0; i--) {
            Icon icon = icons.get(i);
            if (x >= icon.x && x < icon.x + size && y >= icon.y && y < icon.y + size) return icon.marker;
        }
        return null;
    }

    void outline(GuiGraphicsExtractor graphics, AtlasTile.Marker marker) {
        for (int i = count - 1; i >= 0; i--) {
            Icon icon = icons.get(i);
            if (!marker.equals(icon.marker)) continue;
            graphics.enableScissor(0, 0, width, bottom);
            // The outline sits one pixel outside the icon's square on every side.
            graphics.outline(icon.x - 1, icon.y - 1, size + 2, size + 2, 0xffffedbb);
            graphics.disableScissor();
            return;
        }
    }

    void clear() {
        icons.clear();
        count = 0;
    }

    private static final class Icon {
        AtlasTile.Marker marker;
        int x;
        int y;
    }
}
