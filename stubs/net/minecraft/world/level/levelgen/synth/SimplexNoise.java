// Stand-in for Minecraft's 2D simplex noise: a shuffled 256-entry permutation, sampled as the End-island kernel (rw_simplex) does.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SimplexNoise {
    private static final int[] GRADIENTS = {1, 1, 0, -1, 1, 0, 1, -1, 0, -1, -1, 0, 1, 0, 1, -1, 0, 1, 1, 0, -1, -1, 0, -1,
            0, 1, 1, 0, -1, 1, 0, 1, -1, 0, -1, -1};
    private static final double F2 = (Math.sqrt(3.0) - 1.0) * 0.5;
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;

    private final byte[] perms = new byte[256];

    public SimplexNoise(RandomSource random) {
        PerlinNoise.shuffle(perms, random);
    }

    private int p(int i) { return perms[i & 255] & 255; }

    private static double corner(int hash, double x, double y) {
        double t = 0.5 - x * x - y * y;
        if (t < 0.0) return 0.0;
        t *= t;
        int i = hash * 3;
        return t * t * ((double) GRADIENTS[i] * x + (double) GRADIENTS[i + 1] * y + 0.0);
    }

    public float getValue(double x, double y) {
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s);
        double t = (double) (i + j) * G2;
        double a = x - ((double) i - t), b = y - ((double) j - t);
        int dx = a > b ? 1 : 0, dy = a > b ? 0 : 1;
        int h0 = p(i + p(j)) % 12, h1 = p(i + dx + p(j + dy)) % 12, h2 = p(i + 1 + p(j + 1)) % 12;
        return (float) (70.0 * (corner(h0, a, b) + corner(h1, a - (double) dx + G2, b - (double) dy + G2)
                + corner(h2, a - 1.0 + 2.0 * G2, b - 1.0 + 2.0 * G2)));
    }
}
