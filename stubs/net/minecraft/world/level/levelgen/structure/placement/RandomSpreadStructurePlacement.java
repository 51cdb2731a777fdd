// Stand-in for Minecraft's RandomSpreadStructurePlacement: one candidate chunk in each spacing × spacing region, chosen from the seed.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

public record RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
    /** The region's candidate chunk, at least separation chunks from the next region's. */
    public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
        RandomSource random = RandomSource.create(RandomSource.mix(seed ^ RandomSource.mix(
                (long) regionX * 341873128712L + (long) regionZ * 132897987541L + salt)));
        int range = spacing - separation;
        return new ChunkPos(regionX * spacing + random.nextInt(range), regionZ * spacing + random.nextInt(range));
    }
}
