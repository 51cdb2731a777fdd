// Stand-in for Minecraft's LevelChunkSection: the 16x16x16 blocks of one slice of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Indexed (y * 16 + z) * 16 + x; null until a block other than air is set. */
    private BlockState[] states;
    private int nonAir;

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** Local coordinates, each 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets a block at local coordinates and returns the one that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) return state;
            states = new BlockState[4096];
        }
        BlockState old = getBlockState(x, y, z);
        states[index(x, y, z)] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    /** An independent section with the same blocks. */
    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection();
        copy.states = states == null ? null : states.clone();
        copy.nonAir = nonAir;
        return copy;
    }

    private static int index(int x, int y, int z) { return ((y & 15) * 16 + (z & 15)) * 16 + (x & 15); }
}
