// Stand-in for Minecraft's 2D simplex noise: the shuffled 256-entry permutation that the End-island kernel (rw_simplex) reads.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SimplexNoise {
    private final byte[] perms = new byte[256];

    public SimplexNoise(RandomSource random) {
        PerlinNoise.shuffle(perms, random);
    }
}
