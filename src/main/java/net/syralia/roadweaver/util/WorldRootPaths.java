/*
 * Caches each ServerLevel's world root directory in a concurrent map, computed from the level's
 * server on first lookup and kept until clear or clearAll removes it.
 */
package net.syralia.roadweaver.util;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Caches the world root path per {@link ServerLevel} until it is cleared.
 */
public final class WorldRootPaths {
    private static final ConcurrentHashMap<ServerLevel, Path> ROOTS = new ConcurrentHashMap<>();

    private WorldRootPaths() {
    }

    public static Path root(ServerLevel level) {
        return ROOTS.computeIfAbsent(level, l -> l.getServer().getWorldPath(LevelResource.ROOT));
    }

    public static void clear(ServerLevel level) {
        // A null level is skipped here because ConcurrentHashMap rejects null keys.
        if (level != null) {
            ROOTS.remove(level);
        }
    }

    public static void clearAll() {
        ROOTS.clear();
    }
}
