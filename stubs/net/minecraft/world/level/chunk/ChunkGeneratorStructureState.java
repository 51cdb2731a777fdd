// Stand-in for Minecraft's ChunkGeneratorStructureState: the seeded state a level's generator works with.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

public record ChunkGeneratorStructureState(RandomState randomState, long seed) {
}
