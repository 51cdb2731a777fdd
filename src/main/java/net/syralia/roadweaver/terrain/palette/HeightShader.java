package net.syralia.roadweaver.terrain.palette;

/** Shades terrain colours by height. */
final class HeightShader {
    private HeightShader() {
    }

    /** Multiplies the red, green and blue channels by the factor and keeps alpha. */
    static int multiplyRgb(int argb, double factor) {
        int r = clampChannel((int) Math.round(((argb >>> 16) & 0xFF) * factor));
        int g = clampChannel((int) Math.round(((argb >>> 8) & 0xFF) * factor));
        int b = clampChannel((int) Math.round((argb & 0xFF) * factor));
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
