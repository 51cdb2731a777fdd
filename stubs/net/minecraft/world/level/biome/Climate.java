// Stand-in for Minecraft's Climate: the climate values that choose a biome.
package net.minecraft.world.level.biome;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public final class Climate {
    private Climate() {}

    /**
     * Holds only temperature and continentalness as floats, where the game's point has six
     * quantized long parameters.
     */
    public record TargetPoint(float temperature, float continentalness) {
        float distanceSquared(TargetPoint other) {
            float t = temperature - other.temperature, c = continentalness - other.continentalness;
            return t * t + c * c;
        }
    }

    public record Sampler(DensitySampler.Bound temperature, DensitySampler.Bound continentalness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            int x = QuartPos.toBlock(quartX), y = QuartPos.toBlock(quartY), z = QuartPos.toBlock(quartZ);
            return new TargetPoint(temperature.sampleValue(x, y, z), continentalness.sampleValue(x, y, z));
        }
    }
}
