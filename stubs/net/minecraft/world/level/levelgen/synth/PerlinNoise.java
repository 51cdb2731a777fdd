// Stand-in for Minecraft's improved Perlin noise: one octave with a shuffled 256-entry permutation and random offsets.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class PerlinNoise implements Noise {
    static final float BOUND = 2.0001F;
    private static final int[] GRADIENTS = {1, 1, 0, -1, 1, 0, 1, -1, 0, -1, -1, 0, 1, 0, 1, -1, 0, 1, 1, 0, -1, -1, 0, -1,
            0, 1, 1, 0, -1, 1, 0, 1, -1, 0, -1, -1, 1, 1, 0, 0, -1, 1, -1, 1, 0, 0, -1, -1};

    private final byte[] perms = new byte[256];
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;

    public PerlinNoise(RandomSource random) {
        offsetX = random.nextDouble() * 256.0;
        offsetY = random.nextDouble() * 256.0;
        offsetZ = random.nextDouble() * 256.0;
        shuffle(perms, random);
    }

    /** Fills the permutation with 0..255 in a random order. */
    static void shuffle(byte[] perms, RandomSource random) {
        for (int i = 0; i < 256; i++) perms[i] = (byte) i;
        // Draws run from the top with nextInt(i + 1); Minecraft's ImprovedNoise swaps each index i
        // with i + nextInt(256 - i) from the bottom, so one seed gives a different permutation.
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte swap = perms[i];
            perms[i] = perms[j];
            perms[j] = swap;
        }
    }

    static double wrap(double v) {
        return v >= -0x1.fffffffffffffp23 && v < 0x1.fffffffffffffp23 ? v : v - Math.floor(v / 33554432.0 + 0.5) * 33554432.0;
    }

    /**
     * Samples in float here, while Minecraft's ImprovedNoise works in and returns double.
     */
    @Override
    public float get(double x, double y, double z) {
        double xx = wrap(x) + offsetX, yy = wrap(y) + offsetY, zz = wrap(z) + offsetZ;
        int ix = (int) Math.floor(xx), iy = (int) Math.floor(yy), iz = (int) Math.floor(zz);
        float rx = (float) (xx - ix), ry = (float) (yy - iy), rz = (float) (zz - iz);
        return sample(ix, iy, iz, rx, smear(y, yy, iy, ry), rz, ry);
    }

    float smear(double y, double yy, int iy, float ry) { return ry; }

    private int p(int i) { return perms[i & 255] & 255; }

    private static float smooth(float t) { return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F); }

    private static float dot(int hash, float x, float y, float z) {
        int i = (hash & 15) * 3;
        return (float) GRADIENTS[i] * x + (float) GRADIENTS[i + 1] * y + (float) GRADIENTS[i + 2] * z;
    }

    private float sample(int x, int y, int z, float rx, float ry, float rz, float oy) {
        int x0 = p(x), x1 = p(x + 1), a = p(x0 + y), b = p(x0 + y + 1), c = p(x1 + y), d = p(x1 + y + 1);
        float ax = smooth(rx), ay = smooth(oy), az = smooth(rz);
        float rx1 = rx - 1.0F, ry1 = ry - 1.0F, rz1 = rz - 1.0F;
        return Mth.lerp(az,
                Mth.lerp(ay, Mth.lerp(ax, dot(p(a + z), rx, ry, rz), dot(p(c + z), rx1, ry, rz)),
                        Mth.lerp(ax, dot(p(b + z), rx, ry1, rz), dot(p(d + z), rx1, ry1, rz))),
                Mth.lerp(ay, Mth.lerp(ax, dot(p(a + z + 1), rx, ry, rz1), dot(p(c + z + 1), rx1, ry, rz1)),
                        Mth.lerp(ax, dot(p(b + z + 1), rx, ry1, rz1), dot(p(d + z + 1), rx1, ry1, rz1))));
    }

    public Interval range() { return Interval.of(-BOUND, BOUND); }
}
