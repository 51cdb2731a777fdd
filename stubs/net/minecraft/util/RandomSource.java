// Stand-in for Minecraft's RandomSource: a seeded pseudo-random generator (SplitMix64 here).
package net.minecraft.util;

public final class RandomSource {
    private long state;

    private RandomSource(long seed) { this.state = seed; }

    /**
     * A given seed gives other numbers than in the game, where create returns a linear
     * congruential generator rather than this SplitMix64 sequence.
     */
    public static RandomSource create(long seed) { return new RandomSource(seed); }

    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    public long nextLong() { return mix(state += 0x9E3779B97F4A7C15L); }

    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive: " + bound);
        return (int) (((nextLong() >>> 32) * bound) >>> 32);
    }

    public double nextDouble() { return (nextLong() >>> 11) * 0x1.0p-53; }
}
