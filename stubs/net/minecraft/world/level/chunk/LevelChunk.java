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
    private final BlockState[][] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(ChunkPos pos, LevelHeightAccessor level) {
        this.pos = pos;
        this.minY = level.getMinY();
        this.height = level.getHeight();
        this.sections = new BlockState[(height + 15) >> 4][];
    }

    public ChunkPos getPos() { return pos; }

    @Override
    public int getMinY() { return minY; }

    @Override
    public int getHeight() { return height; }

    public BlockState getBlockState(BlockPos at) { return getBlockState(at.getX(), at.getY(), at.getZ()); }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState[] section = isOutsideBuildHeight(y) ? null : sections[(y - minY) >> 4];
        BlockState state = section == null ? null : section[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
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
        int s = (y - minY) >> 4;
        if (sections[s] == null) {
            if (state.isAir()) return state;
            sections[s] = new BlockState[4096];
        }
        BlockState old = sections[s][index(x, y, z)];
        sections[s][index(x, y, z)] = state;
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= minY; y--) if (type.isOpaque().test(getBlockState(x, y, z))) return y;
        return minY - 1;
    }

    private int index(int x, int y, int z) { return (((y - minY) & 15) * 16 + (z & 15)) * 16 + (x & 15); }
}
