// Stand-in for Minecraft's ChunkGenerator: fills chunks and answers base terrain queries before chunks exist.
package net.minecraft.world.level.chunk;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getGenDepth();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract BaseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    public abstract LevelChunk fillChunk(ChunkPos pos, LevelHeightAccessor level, RandomState random);

    public Optional<Identifier> getTypeNameForDataFixer() { return Optional.empty(); }

    public record BaseColumn(int minY, BlockState[] column) {
        public BlockState getBlock(int y) {
            int i = y - minY;
            return i >= 0 && i < column.length ? column[i] : Blocks.AIR.defaultBlockState();
        }
    }
}
