// Stand-in for Minecraft's LevelLoadListener: told how many spawn-area chunks are ready while a world loads.
package net.minecraft.server.level.progress;

@FunctionalInterface
public interface LevelLoadListener {
    void updateProgress(int readyChunks, int totalChunks);
}
