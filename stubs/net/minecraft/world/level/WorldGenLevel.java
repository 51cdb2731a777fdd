// Stand-in for Minecraft's WorldGenLevel: a level that world generation reads and writes blocks in.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends BlockGetter, LevelHeightAccessor {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    Holder<Biome> getBiome(BlockPos pos);
}
