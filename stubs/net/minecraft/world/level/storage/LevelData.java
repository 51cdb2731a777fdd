// Stand-in for Minecraft's LevelData: what a world remembers about itself, here its spawn point.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    RespawnData getRespawnData();

    /** The spawn's block; the dimension and facing it is given are not kept. */
    record RespawnData(BlockPos pos) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(pos);
        }
    }
}
