// Stand-in for Minecraft's ChunkGenerator: fills chunks and answers base terrain queries before chunks exist.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /** Encodes the generator's type and the biomes its source can place. */
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        // Writes a list of the type or class name and the biome names, not the type-tagged map
        // with settings that Minecraft's codec writes.
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator value) {
            List<T> biomes = value.biomeSource.possibleBiomes().stream()
                    .map(biome -> ops.createString(String.valueOf(biome.unwrapKey().map(key -> key.identifier()).orElse(null)))).toList();
            return DataResult.success(ops.createList(List.of(ops.createString(value.getTypeNameForDataFixer()
                    .map(Identifier::toString).orElse(value.getClass().getName())), ops.createList(biomes))));
        }

        // Decoding always fails in this stub; Minecraft's codec decodes a generator from its type
        // and settings.
        @Override
        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Chunk generators are built in code, not decoded");
        }
    };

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
