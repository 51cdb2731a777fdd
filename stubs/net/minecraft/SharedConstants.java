// Stand-in for Minecraft's SharedConstants: the debug switch the mod reads; the stand-in noises always wrap coordinates, so far lands stay off.
package net.minecraft;

public final class SharedConstants {
    public static final boolean DEBUG_ENABLE_FARLANDS = false;

    private SharedConstants() {}
}
