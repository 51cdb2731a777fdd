package net.syralia.roadweaver.util;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;

public final class FileStoragePathResolver {
    private FileStoragePathResolver() {
    }

    /**
     * {@code <world>/roadweaver/<category>}; the folder is created by the first write.
     */
    public static Path categoryRoot(ServerLevel level, String category) {
        return WorldRootPaths.root(level).resolve("roadweaver").resolve(category);
    }
}
