// Stand-in for Minecraft's EditBox: a one-line text field that tells its responder each new value.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder = ignored -> { };

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Replaces the text, as typing would, and tells the responder. */
    public void setValue(String value) {
        this.value = value;
        responder.accept(value);
    }

    /** The field shows its text; its message names it. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(Minecraft.getInstance().font, Component.literal(value), getX() + 4, getY() + 6, 0xFFE0E0E0, true);
    }

    /** A click focuses the field; there is nothing to press. */
    @Override
    public void onPress() {
    }
}
