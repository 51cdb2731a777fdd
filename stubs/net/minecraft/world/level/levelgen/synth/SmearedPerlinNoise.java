// Stand-in for Minecraft's smeared Perlin noise: Perlin noise whose y gradients are quantized by a fudge scale.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SmearedPerlinNoise extends PerlinNoise {
    private final double fudgeYScale;

    public SmearedPerlinNoise(RandomSource random, double fudgeYScale) {
        super(random);
        this.fudgeYScale = fudgeYScale;
    }

    @Override
    float smear(double y, double yy, int iy, float ry) {
        double rel = yy - iy, limit = y >= 0.0 && y < rel ? y : rel;
        return (float) (rel - Math.floor(limit / fudgeYScale + 1.0000000116860974e-07) * fudgeYScale);
    }
}
