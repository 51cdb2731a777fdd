/*
 * Keeps each level's built roads in memory, grouped by shard file name, and mirrors every change
 * to JSON files on disk. The first call for a level reads all of its shards; add files a road
 * under each shard that one of its segment midpoints falls in, then rewrites those shards whole;
 * queryRect scans only the shards the rectangle overlaps and filters their roads by midpoint.
 * Every public method is synchronized on the class, which also orders the lazy loading.
 */
package net.syralia.roadweaver.persistence.sharded;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.core.model.RoadData;
import net.syralia.roadweaver.core.model.RoadSegmentPlacement;
import net.syralia.roadweaver.util.FileStorageIO;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built roads of a level, in shards of 512 × 512 blocks under {@code <world>/roadweaver/roads}:
 * a road is stored in every shard its centre line passes through.
 */
public final class RoadShardStorage {
    /**
     * Both the shard names and the shard range that queryRect scans divide by this, so a query
     * finds what add stored.
     */
    static final int SHARD_BLOCKS = 512;
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    private static final Gson GSON = new Gson();
    /**
     * A missing level key means not loaded yet, while an empty inner map means loaded with no
     * shards; weak keys let an unloaded level's entry be dropped.
     */
    private static final Map<ServerLevel, Map<String, List<RoadData>>> SHARDS = Collections.synchronizedMap(new WeakHashMap<>());

    private RoadShardStorage() {
    }

    private static Path root(ServerLevel level) {
        return FileStoragePathResolver.categoryRoot(level, "roads");
    }

    /** Reads every shard of the level into memory. */
    public static synchronized void preload(ServerLevel level) {
        Map<String, List<RoadData>> shards = new TreeMap<>();
        if (Files.isDirectory(root(level))) {
            try (Stream<Path> files = Files.list(root(level))) {
                // The listing is collected before any file is read; files without a .json suffix
                // are ignored.
                for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).toList()) {
                    try {
                        // Gson yields null for an empty file, and copying null throws, so an empty
                        // shard is quarantined like malformed JSON; the copy is mutable so add can
                        // append to it.
                        List<RoadData> roads = GSON.fromJson(Files.readString(file), new TypeToken<List<RoadData>>() { }.getType());
                        shards.put(file.getFileName().toString(), new ArrayList<>(roads));
                    } catch (IOException | RuntimeException failure) {
                        // An unreadable shard is left out of the map, so its roads are absent
                        // until added again.
                        FileStorageIO.quarantineCorrupt(file, LOGGER, "道路分片无法读取");
                    }
                }
            } catch (IOException failure) {
                // The level is still marked loaded below with whatever was read before the
                // failure.
                LOGGER.warn("道路分片目录无法读取: {}", root(level), failure);
            }
        }
        // Replaces any earlier entry, so calling preload again discards in-memory shards for the
        // disk contents.
        SHARDS.put(level, shards);
    }

    private static Map<String, List<RoadData>> shards(ServerLevel level) {
        if (!SHARDS.containsKey(level)) preload(level);
        return SHARDS.get(level);
    }

    private static String shard(int x, int z) {
        // floorDiv rounds toward negative infinity: x = -1 gives -1 and z = 1000 gives 1, naming
        // "r.-1.1.json", whereas plain division would put -1 in shard 0.
        return "r." + Math.floorDiv(x, SHARD_BLOCKS) + "." + Math.floorDiv(z, SHARD_BLOCKS) + ".json";
    }

    public static synchronized boolean isEmpty(ServerLevel level) {
        return shards(level).isEmpty();
    }

    /** Stores the road in each shard its centre line passes through. */
    public static synchronized void add(ServerLevel level, RoadData road) {
        // Each shard is written once per call however many segments fall in it; a road with no
        // segments is stored nowhere.
        Set<String> touched = new LinkedHashSet<>();
        for (RoadSegmentPlacement segment : road.roadSegmentList()) {
            touched.add(shard(segment.middlePos().getX(), segment.middlePos().getZ()));
        }
        for (String name : touched) {
            // The road is appended in memory before the write, so a failed write leaves memory
            // ahead of the file.
            List<RoadData> roads = shards(level).computeIfAbsent(name, key -> new ArrayList<>());
            roads.add(road);
            try {
                FileStorageIO.writeBytesAtomic(root(level).resolve(name), GSON.toJson(roads).getBytes(StandardCharsets.UTF_8));
            } catch (IOException failure) {
                LOGGER.warn("道路分片保存失败: {}", name, failure);
            }
        }
    }

    /** The roads with a centre-line point in the rectangle, bounds inclusive, each once. */
    public static synchronized Iterable<RoadData> queryRect(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        // Roads found in several shards collapse by RoadData's equals, keeping first-found order.
        Set<RoadData> found = new LinkedHashSet<>();
        // If min exceeds max on either axis, no shard is scanned and the result is empty.
        for (int sx = Math.floorDiv(minX, SHARD_BLOCKS); sx <= Math.floorDiv(maxX, SHARD_BLOCKS); sx++) {
            for (int sz = Math.floorDiv(minZ, SHARD_BLOCKS); sz <= Math.floorDiv(maxZ, SHARD_BLOCKS); sz++) {
                // Multiplying back gives a block inside shard (sx, sz), so shard() produces that
                // shard's name.
                for (RoadData road : shards(level).getOrDefault(shard(sx * SHARD_BLOCKS, sz * SHARD_BLOCKS), List.of())) {
                    for (RoadSegmentPlacement segment : road.roadSegmentList()) {
                        BlockPos p = segment.middlePos();
                        // A shard may reach past the rectangle, so each midpoint is checked
                        // against the inclusive bounds; one hit is enough per road.
                        if (p.getX() >= minX && p.getX() <= maxX && p.getZ() >= minZ && p.getZ() <= maxZ) {
                            found.add(road);
                            break;
                        }
                    }
                }
            }
        }
        return List.copyOf(found);
    }
}
