/*
 * Keeps each level's known structures, and where each came from, as an immutable snapshot cached
 * per level and saved as a JSON array. The first getStructureSnapshot for a level reads the file.
 * add copies the cached snapshot, appends positions not yet known, swaps in the new snapshot,
 * raises the level's revision and rewrites the whole file. Callers can compare mapRevision values
 * to notice that the list changed.
 */
package net.syralia.roadweaver.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.core.model.StructureInfo;
import net.syralia.roadweaver.util.FileStorageIO;
import net.syralia.roadweaver.util.FileStoragePathResolver;
import net.syralia.roadweaver.util.PlanningUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The structures known in a level, with where each came from (0 discovered, 1 added by hand), in
 * {@code <world>/roadweaver/planning/structures.json}. The revision changes with every change.
 */
public final class StructureFileStorage {
    public static final int SOURCE_DISCOVERED = 0;
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /**
     * Weak keys let an unloaded level's entries be collected; the synchronized wrappers guard only
     * single calls, and add is serialized by its own class lock.
     */
    private static final Map<ServerLevel, StructureSnapshot> SNAPSHOTS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Long> REVISIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private StructureFileStorage() {
    }

    public record StructureLocations(List<StructureInfo> structureInfos) {
    }

    public record StructureSnapshot(StructureLocations locations, Map<Long, Integer> sources) {
        public int sourceAt(BlockPos pos) {
            // Positions missing from the map count as discovered.
            return sources.getOrDefault(PlanningUtils.pos2dKey(pos), SOURCE_DISCOVERED);
        }
    }

    private static Path file(ServerLevel level) {
        return FileStoragePathResolver.categoryRoot(level, "planning").resolve("structures.json");
    }

    public static StructureSnapshot getStructureSnapshot(ServerLevel level) {
        // A failed read caches an empty snapshot, which stays until add replaces it.
        return SNAPSHOTS.computeIfAbsent(level, StructureFileStorage::read);
    }

    public static long mapRevision(ServerLevel level) {
        // Stays 0 until an add stores something new for the level; each such add raises it by one.
        return REVISIONS.getOrDefault(level, 0L);
    }

    /** Adds the structures not yet known at their X and Z; returns how many were new. */
    public static synchronized int add(ServerLevel level, List<StructureInfo> found, int source) {
        StructureSnapshot known = getStructureSnapshot(level);
        List<StructureInfo> infos = new ArrayList<>(known.locations().structureInfos());
        Map<Long, Integer> sources = new LinkedHashMap<>(known.sources());
        int added = 0;
        for (StructureInfo info : found) {
            // Matching uses pos2dKey of the position, so anything at a known key is skipped, and
            // among duplicates within found the first one wins.
            if (sources.putIfAbsent(PlanningUtils.pos2dKey(info.pos()), source) == null) {
                infos.add(info);
                added++;
            }
        }
        // When nothing is new, the snapshot, the revision and the file stay untouched.
        if (added == 0) return 0;
        StructureSnapshot next = new StructureSnapshot(new StructureLocations(List.copyOf(infos)), Map.copyOf(sources));
        SNAPSHOTS.put(level, next);
        // merge starts a missing revision at 1.
        REVISIONS.merge(level, 1L, Long::sum);
        JsonArray array = new JsonArray();
        for (StructureInfo info : infos) {
            JsonObject entry = new Gson().toJsonTree(info).getAsJsonObject();
            // The source is written next to the serialized StructureInfo fields, so read can
            // restore it.
            entry.addProperty("source", next.sourceAt(info.pos()));
            array.add(entry);
        }
        try {
            // The whole list is rewritten; a failed write is only logged, while the new snapshot
            // and revision stay in memory.
            FileStorageIO.writeBytesAtomic(file(level), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            LOGGER.warn("结构列表保存失败: {}", file(level), failure);
        }
        return added;
    }

    private static StructureSnapshot read(ServerLevel level) {
        List<StructureInfo> infos = new ArrayList<>();
        Map<Long, Integer> sources = new LinkedHashMap<>();
        Path file = file(level);
        // A missing file gives an empty snapshot.
        if (Files.isRegularFile(file)) {
            try {
                for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    StructureInfo info = new Gson().fromJson(element, StructureInfo.class);
                    infos.add(info);
                    // An entry without a source field throws here and is handled like a corrupt
                    // file.
                    sources.put(PlanningUtils.pos2dKey(info.pos()), element.getAsJsonObject().get("source").getAsInt());
                }
            } catch (IOException | RuntimeException failure) {
                // Any read or parse failure hands the file to quarantineCorrupt and discards
                // partly read entries, so the level starts with no structures.
                FileStorageIO.quarantineCorrupt(file, LOGGER, "结构列表文件无法读取");
                infos.clear();
                sources.clear();
            }
        }
        return new StructureSnapshot(new StructureLocations(List.copyOf(infos)), Map.copyOf(sources));
    }
}
