// Stand-in for Minecraft's Screen: a full-window GUI with widgets, focus and input dispatch.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Minecraft minecraft = Minecraft.getInstance();
    protected final Font font = minecraft.font;
    protected final Component title;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Lays the screen out for a GUI size: the widgets are built again. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        focused = null;
        init();
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public Component getNarrationMessage() {
        return title;
    }

    /** Escape closes the screen. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : renderables) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The first widget that takes the click gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.mouseClicked(event, doubleClick)) {
                focused = widget;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double movedX, double movedY) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        // Only Escape and the focused widget handle keys in this stub: Tab and the arrow keys move
        // no focus, unlike Minecraft, and Escape always closes because there is no
        // shouldCloseOnEsc check.
        return focused != null && focused.keyPressed(event);
    }

    public boolean isPauseScreen() {
        return true;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        children.remove(widget);
        renderables.remove(widget);
        if (focused == widget) focused = null;
    }

    /** No narrator runs here. */
    protected void scheduleNarration() {
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        // One flat colour in this stub, whereas Minecraft fills a vertical gradient that gets
        // darker toward the bottom.
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    protected void clearFocus() {
        focused = null;
    }

    /** No widget here follows a drag. */
    public void setDragging(boolean dragging) {
    }

    protected void setInitialFocus(AbstractWidget widget) {
        focused = widget;
    }

    /** The widgets that take input, in order. */
    public List<AbstractWidget> children() {
        // Returns a copy, so changes to it leave the screen as it was, whereas Minecraft hands out
        // its live list.
        return List.copyOf(children);
    }
}
