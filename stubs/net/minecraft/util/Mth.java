// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static int floor(double v) { return (int) Math.floor(v); }
}
