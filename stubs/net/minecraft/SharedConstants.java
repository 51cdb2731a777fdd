// Stand-in for Minecraft's SharedConstants: the data version and the debug switches the mod reads; the stand-in noises always wrap coordinates, so far lands stay off.
package net.minecraft;

public final class SharedConstants {
    public static final int WORLD_VERSION = 1;
    public static final boolean DEBUG_ENABLE_FARLANDS = false;
    public static final boolean DEBUG_DISABLE_FLUID_GENERATION = false;
    public static final boolean DEBUG_DISABLE_AQUIFERS = false;

    private SharedConstants() {}
}
