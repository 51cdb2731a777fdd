// Stand-in for Minecraft's PositionalRandomFactory: random sources derived from a seed and a position or name.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public record PositionalRandomFactory(long seed) {
    public RandomSource at(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        return RandomSource.create(RandomSource.mix(seed ^ RandomSource.mix(h)));
    }

    /**
     * The name is hashed by a character loop of this stub's own, not by Minecraft's hashing, so
     * vanilla streams are not reproduced.
     */
    public RandomSource fromHashOf(String name) {
        long h = 0xCBF29CE484222325L;
        for (int i = 0; i < name.length(); i++) h = (h ^ name.charAt(i)) * 0x100000001B3L;
        return RandomSource.create(RandomSource.mix(seed ^ RandomSource.mix(h)));
    }

    public PositionalRandomFactory fork(String name) { return new PositionalRandomFactory(fromHashOf(name).nextLong()); }
}
