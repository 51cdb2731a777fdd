// Stand-in for Minecraft's AbstractWidget: a rectangle with a message that reacts to a left click, Enter or Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        setRectangle(width, height, x, y);
        this.message = message;
    }

    public abstract void onPress();

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Unlike Minecraft's widget, this one checks neither active nor visible and plays no click
        // sound: any left click inside the bounds presses it.
        if (event.button() != 0 || event.x() < x || event.x() >= getRight() || event.y() < y || event.y() >= getBottom()) {
            return false;
        }
        onPress();
        return true;
    }

    /** Enter, Space and keypad Enter press the widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 257 && event.key() != 32 && event.key() != 335) return false;
        onPress();
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setRectangle(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }
}
