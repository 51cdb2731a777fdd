// Stand-in for Minecraft's NoiseSettings: the vertical range the noise generator fills.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinY()), max = Math.min(minY + height, level.getMaxY() + 1);
        return new NoiseSettings(min, Math.max(0, max - min));
    }
}
