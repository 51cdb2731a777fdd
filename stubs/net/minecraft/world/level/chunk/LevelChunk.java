// Stand-in for Minecraft's LevelChunk: a 16-wide column of blocks that stores and returns what is set in it.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(ChunkPos pos, LevelHeightAccessor level) {
        this.pos = pos;
        this.minY = level.getMinY();
        this.height = level.getHeight();
        this.sections = new LevelChunkSection[(height + 15) >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }

    @Override
    public int getMinY() { return minY; }

    @Override
    public int getHeight() { return height; }

    /** The sections from the bottom up, one per 16 blocks of height. */
    public LevelChunkSection[] getSections() { return sections; }

    public BlockState getBlockState(BlockPos at) { return getBlockState(at.getX(), at.getY(), at.getZ()); }

    public BlockState getBlockState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        return sections[(y - minY) >> 4].getBlockState(x, y - minY, z);
    }

    /** Sets the block; a sign gets a new block entity, any other block loses the one there. */
    public BlockState setBlockState(BlockPos at, BlockState state) {
        BlockState old = setBlockState(at.getX(), at.getY(), at.getZ(), state);
        if (state.getBlock() instanceof SignBlock sign) blockEntities.put(at, sign.newBlockEntity(at, state));
        else blockEntities.remove(at);
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos at) { return blockEntities.get(at); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        return sections[(y - minY) >> 4].setBlockState(x, y - minY, z, state);
    }

    /** The heightmaps are computed from the blocks, so they are ready once the chunk holds any block. */
    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        for (LevelChunkSection section : sections) if (!section.hasOnlyAir()) return true;
        return false;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= minY; y--) if (type.isOpaque().test(getBlockState(x, y, z))) return y;
        return minY - 1;
    }
}
