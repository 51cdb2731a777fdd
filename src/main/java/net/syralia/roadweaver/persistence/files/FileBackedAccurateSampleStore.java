/*
 * Stores exact height samples on disk, one binary file per 256-by-256 block tile. Each file holds
 * an int count followed by 8-byte records: an in-tile index and three heights, all shorts. save
 * groups the incoming samples by tile, merges each group with what readExisting finds on disk,
 * writes the tile atomically and then reports it to SampleCatalog.
 */
package net.syralia.roadweaver.persistence.files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.map.atlas.SampleCatalog;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.util.FileStorageIO;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.LoggerFactory;

/**
 * The exact height samples taken in a level, in 256-block tiles under
 * {@code <world>/roadweaver/terrain/accurate/<x>.<z>.rwa}, keyed within a tile by
 * {@code (z & 255) * 256 + (x & 255)}.
 */
public final class FileBackedAccurateSampleStore {
    private final ServerLevel level;
    private final Path root;

    private FileBackedAccurateSampleStore(ServerLevel level) {
        this.level = level;
        this.root = FileStoragePathResolver.categoryRoot(level, "terrain").resolve("accurate");
    }

    public static FileBackedAccurateSampleStore forLevel(ServerLevel level) {
        return new FileBackedAccurateSampleStore(level);
    }

    /**
     * Tile coordinates can be negative, giving names such as -1.3.rwa.
     */
    private Path path(int tileX, int tileZ) {
        return root.resolve(tileX + "." + tileZ + ".rwa");
    }

    public boolean hasExistingTile(int tileX, int tileZ) {
        return Files.isRegularFile(path(tileX, tileZ));
    }

    /** The tile's samples; empty when there are none or the file cannot be read. */
    public Map<Integer, AccurateHeightSample> readExisting(int tileX, int tileZ) {
        Map<Integer, AccurateHeightSample> samples = new HashMap<>();
        Path path = path(tileX, tileZ);
        // A missing tile gives an empty, mutable map, which save fills.
        if (!Files.isRegularFile(path)) return samples;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)))) {
            for (int count = in.readInt(); count > 0; count--) {
                // The index is read unsigned because it reaches 65535; the heights are read
                // signed.
                samples.put(in.readUnsignedShort(), new AccurateHeightSample(in.readShort(), in.readShort(), in.readShort()));
            }
        } catch (IOException failure) {
            LoggerFactory.getLogger("roadweaver").warn("精确采样文件无法读取: {}", path, failure);
            // A truncated file discards the samples read so far, so the next save for this tile
            // keeps only the new samples.
            samples.clear();
        }
        return samples;
    }

    /** Adds the samples, keyed by {@link AccurateHeightSample#key}, to their tiles and publishes each tile. */
    public synchronized void save(Map<Long, AccurateHeightSample> samples) {
        Map<Long, Map<Integer, AccurateHeightSample>> tiles = new HashMap<>();
        samples.forEach((key, sample) -> {
            // The key's high 32 bits give X and its low 32 bits give Z; e.g. X -1 and Z 300 fall
            // in tile (-1, 1) at index 44 * 256 + 255 = 11519.
            int x = (int) (key >> 32), z = (int) (long) key;
            tiles.computeIfAbsent((long) (x >> 8) << 32 | (z >> 8) & 0xFFFFFFFFL, t -> new HashMap<>())
                    .put((z & 255) * 256 + (x & 255), sample);
        });
        tiles.forEach((tile, added) -> {
            int tileX = (int) (tile >> 32), tileZ = (int) (long) tile;
            // New samples replace those already on disk at the same index.
            Map<Integer, AccurateHeightSample> merged = readExisting(tileX, tileZ);
            merged.putAll(added);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeInt(merged.size());
                for (var entry : merged.entrySet()) {
                    // writeShort keeps the low 16 bits, so an index above 32767 is read back
                    // correctly by readUnsignedShort.
                    out.writeShort(entry.getKey());
                    out.writeShort(entry.getValue().worldSurfaceWg());
                    out.writeShort(entry.getValue().oceanFloorWg());
                    out.writeShort(entry.getValue().motionBlockingNoLeaves());
                }
                // Closing flushes the stream into bytes before toByteArray is taken.
                out.close();
                FileStorageIO.writeBytesAtomic(path(tileX, tileZ), bytes.toByteArray());
                // Only reached after a successful write; a failure on one tile is logged and the
                // other tiles are still saved.
                SampleCatalog.published(level, tileX, tileZ);
            } catch (IOException failure) {
                LoggerFactory.getLogger("roadweaver").warn("精确采样保存失败: {}", path(tileX, tileZ), failure);
            }
        });
    }
}
