/*
 * Holds each level's saved road connections as one immutable list, cached per level in a weak,
 * synchronized map and stored as a JSON array encoded with StructureConnection's codec. The first
 * get for a level reads the file, and each get hands out a fresh mutable copy. set replaces the
 * cached list before it rewrites the file.
 */
package net.syralia.roadweaver.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.util.FileStorageIO;
import net.syralia.roadweaver.util.FileStoragePathResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Each level's saved road connections, in {@code <world>/roadweaver/planning/connections.json}. */
public final class WorldDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    private static final WorldDataProvider INSTANCE = new WorldDataProvider();

    private final Map<ServerLevel, List<StructureConnection>> connections = Collections.synchronizedMap(new WeakHashMap<>());

    private WorldDataProvider() {
    }

    public static WorldDataProvider getInstance() {
        return INSTANCE;
    }

    private static Path file(ServerLevel level) {
        return FileStoragePathResolver.categoryRoot(level, "planning").resolve("connections.json");
    }

    /** A copy the caller may change; null when the level has none saved. */
    public List<StructureConnection> getStructureConnections(ServerLevel level) {
        // computeIfAbsent stores nothing when read returns null, so a level without a readable
        // file is read again on every call until a list is set.
        List<StructureConnection> known = connections.computeIfAbsent(level, WorldDataProvider::read);
        return known == null ? null : new ArrayList<>(known);
    }

    public void setStructureConnections(ServerLevel level, List<StructureConnection> list) {
        // Copying keeps the caller's later changes out of the cache; List.copyOf throws on a null
        // list or on null elements.
        List<StructureConnection> copy = List.copyOf(list);
        connections.put(level, copy);
        JsonArray array = new JsonArray();
        // An encoding error is thrown by getOrThrow before the write, after the cache has already
        // been replaced.
        copy.forEach(connection -> array.add(StructureConnection.CODEC.encodeStart(JsonOps.INSTANCE, connection).getOrThrow()));
        try {
            // A failed write is only logged; the cache keeps the new list.
            FileStorageIO.writeBytesAtomic(file(level), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            LOGGER.warn("道路连接保存失败: {}", file(level), failure);
        }
    }

    private static List<StructureConnection> read(ServerLevel level) {
        Path file = file(level);
        // No file means null, not an empty list.
        if (!Files.isRegularFile(file)) return null;
        try {
            List<StructureConnection> list = new ArrayList<>();
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                list.add(StructureConnection.CODEC.parse(JsonOps.INSTANCE, element).getOrThrow());
            }
            return List.copyOf(list);
        } catch (IOException | RuntimeException failure) {
            // A read or decode failure hands the file to quarantineCorrupt and returns null, just
            // like a missing file.
            FileStorageIO.quarantineCorrupt(file, LOGGER, "道路连接文件无法读取");
            return null;
        }
    }
}
