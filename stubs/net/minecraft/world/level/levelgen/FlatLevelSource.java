// Stand-in for Minecraft's FlatLevelSource: the superflat generator, known to the mod only by its class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class FlatLevelSource extends ChunkGenerator {
    protected FlatLevelSource(net.minecraft.world.level.biome.BiomeSource biomeSource) { super(biomeSource); }
}
