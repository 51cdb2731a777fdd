// Stand-in for Minecraft's SignText: the four lines of one side of a sign.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] messages;

    public SignText() { this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}); }

    private SignText(Component[] messages) { this.messages = messages; }

    public SignText setMessage(int line, Component message) {
        Component[] next = Arrays.copyOf(messages, messages.length);
        next[line] = message;
        return new SignText(next);
    }
}
