// Stand-in for Minecraft's Blender: blending with chunks of older worlds; there are none, so only the empty blender exists.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    public static Blender empty() { return EMPTY; }
}
