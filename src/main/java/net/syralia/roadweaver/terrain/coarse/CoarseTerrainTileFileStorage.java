/*
 * Maps a tile key to a file under the level's terrain category root and decodes that file into a
 * tile. readExisting checks that the file exists, reads it whole into memory, then parses fixed
 * 8-byte records in row-major index order.
 */
package net.syralia.roadweaver.terrain.coarse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.LoggerFactory;

/**
 * Coarse tiles on disk under {@code <world>/roadweaver/terrain[/<format>]/<chunks>/<step>/<x>.<z>.rwc}:
 * per sample a short surface, a short ocean floor and an int colour.
 */
public final class CoarseTerrainTileFileStorage {
    private CoarseTerrainTileFileStorage() {
    }

    private static Path path(ServerLevel level, CoarseTerrainTileKey key) {
        Path root = FileStoragePathResolver.categoryRoot(level, "terrain");
        // Format 1 or lower stays directly under the root, while each higher format gets its own
        // directory.
        if (key.format() > 1) root = root.resolve(Integer.toString(key.format()));
        return root.resolve(Integer.toString(key.tileSizeChunks())).resolve(Integer.toString(key.step()))
                .resolve(key.tileX() + "." + key.tileZ() + ".rwc");
    }

    public static boolean hasExistingTile(ServerLevel level, CoarseTerrainTileKey key) {
        return Files.isRegularFile(path(level, key));
    }

    /** The stored tile, or null when there is none or it cannot be read. */
    public static CoarseTerrainTile readExisting(ServerLevel level, CoarseTerrainTileKey key) {
        Path path = path(level, key);
        if (!Files.isRegularFile(path)) return null;
        // Example: 8 chunks per side and step 4 give 32 samples per side, 1024 records and 8192
        // bytes.
        int count = key.samples() * key.samples();
        // A file shorter than count records ends in EOFException, an IOException, so the method
        // logs and returns null. Bytes past the last record are ignored.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)))) {
            short[] heights = new short[count], floors = new short[count];
            int[] argb = new int[count];
            for (int i = 0; i < count; i++) {
                heights[i] = in.readShort();
                floors[i] = in.readShort();
                argb[i] = in.readInt();
            }
            return new CoarseTerrainTile(key, heights, floors, argb);
        } catch (IOException failure) {
            LoggerFactory.getLogger("roadweaver").warn("粗地形瓦片无法读取: {}", path, failure);
            return null;
        }
    }
}
