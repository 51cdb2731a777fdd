/*
 * Stores debug copies of planned road paths, one compressed file per endpoint pair under a root
 * directory, and answers rectangle queries over them. The record methods turn point lists into
 * DebugRawPath values, which write encodes as an uncompressed header followed by a deflated
 * payload holding both point lists. The header contains the magic, version, mode name, XZ bounds
 * and a CRC32 of the payload. query lazily builds a bounds index from headers alone, then reads
 * intersecting files nearest-first and clips their points under a shared budget. Every entry point
 * is synchronized on the instance, which guards the index and its flag.
 */
package net.syralia.roadweaver.planning.path;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.PlannedPathKey;
import net.syralia.roadweaver.util.FileStorageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DebugRawPathStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /**
     * Written first in every file; readHeaderPrefix rejects any file whose first int differs, or
     * whose second int differs from VERSION.
     */
    private static final int MAGIC = 0x52574442;
    private static final int VERSION = 1;
    private static final int MAX_POINTS_PER_PATH = 100_000;
    private static final int MAX_FILE_BYTES = 4_000_000;
    /**
     * Leaves room for two full lists at MAX_POINTS_PER_PATH: 2 × (4-byte count + 100,000 × 12
     * bytes) = 2,400,008 bytes.
     */
    private static final int MAX_PAYLOAD_BYTES = 2_400_032;

    private final Path root;
    /**
     * Maps each file to its XZ bounds. ensureIndex fills it on the first query, and write updates
     * it after every successful write.
     */
    private final Map<Path, Bounds> index = new HashMap<>();
    /**
     * Once set, the directory is never scanned again, so files that appear on disk later are seen
     * only if written through this store.
     */
    private boolean indexed;

    DebugRawPathStore(Path root) {
        this.root = root;
    }

    /**
     * Keeps an existing file that already holds accurate points. If the file has none, or fails to
     * read, the file is overwritten. The raw points go into the coarse slot for COARSE_CORRIDOR
     * and into the accurate slot for FULL_REGION.
     */
    synchronized void recordSearch(
            PlannedPathKey key,
            TerrainSamplingMode mode,
            List<BlockPos> raw) throws IOException {
        // Fewer than two points form no segment, so nothing is recorded.
        if (raw == null || raw.size() < 2) return;
        Path file = fileFor(key);
        if (Files.exists(file)) {
            try {
                if (!read(file).accurate().isEmpty()) {
                    return;
                }
            } catch (IOException ignored) {
            }
        }
        write(file, new DebugRawPath(
                mode,
                mode == TerrainSamplingMode.COARSE_CORRIDOR ? raw : List.of(),
                mode == TerrainSamplingMode.FULL_REGION ? raw : List.of()));
    }

    /**
     * Always overwrites the file for this key. resolved becomes the accurate list, and raw is kept
     * as the coarse list only in COARSE_CORRIDOR mode.
     */
    synchronized void recordResolved(
            PlannedPathKey key,
            TerrainSamplingMode mode,
            List<BlockPos> raw,
            List<BlockPos> resolved) throws IOException {
        if (raw == null || resolved == null || resolved.size() < 2
                || raw.size() < 2) return;
        write(fileFor(key), new DebugRawPath(
                mode,
                mode == TerrainSamplingMode.COARSE_CORRIDOR ? raw : List.of(),
                resolved));
    }

    /**
     * maxPoints is a total point budget shared across all returned pieces. The result is an
     * immutable list of DebugRawPath parts, each holding only coarse or only accurate points.
     */
    synchronized List<DebugRawPath> query(
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            int maxPoints) throws IOException {
        ensureIndex();
        ArrayList<DebugRawPath> out = new ArrayList<>();
        int remaining = maxPoints;
        // min + half the span avoids the int overflow that (min + max) / 2 could hit; for example,
        // minX −100 and maxX 300 give a centre of 100.
        int centerX = minX + (maxX - minX) / 2;
        int centerZ = minZ + (maxZ - minZ) / 2;
        ArrayList<Map.Entry<Path, Bounds>> matches = new ArrayList<>();
        for (Map.Entry<Path, Bounds> entry : index.entrySet()) {
            if (entry.getValue().intersects(minX, minZ, maxX, maxZ)) {
                matches.add(entry);
            }
        }
        // Boxes containing the centre have distance 0 and keep the HashMap iteration order among
        // themselves.
        matches.sort(Comparator.comparingLong(entry ->
                entry.getValue().distanceSquared(centerX, centerZ)));
        for (Map.Entry<Path, Bounds> entry : matches) {
            if (remaining < 2) {
                break;
            }
            try {
                DebugRawPath path = read(entry.getKey());
                // When a file has accurate points, coarse points get half the budget and unused
                // coarse budget rolls over. For example, remaining 101 gives coarse 50; if 20 of
                // those are left, accurate gets 101 / 2 + 20 = 70.
                int coarse = path.accurate().isEmpty() ? remaining : remaining / 2;
                for (List<BlockPos> run : clipRuns(
                        path.coarse(), minX, minZ, maxX, maxZ)) {
                    coarse = appendRun(out, path.mode(), run, true, coarse);
                    if (coarse < 2) {
                        break;
                    }
                }
                remaining = path.accurate().isEmpty()
                        ? coarse
                        : remaining / 2 + coarse;
                for (List<BlockPos> run : clipRuns(
                        path.accurate(), minX, minZ, maxX, maxZ)) {
                    remaining = appendRun(out, path.mode(), run, false, remaining);
                    if (remaining < 2) {
                        break;
                    }
                }
            } catch (IOException e) {
                LOGGER.warn(
                        "Cannot read raw path debug file {}",
                        entry.getKey(),
                        e);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Copies up to remaining points from the start of run into out as one part, and returns the
     * budget left. For example, a 10-point run with budget 6 yields points 0–5 and returns 0; with
     * budget 15 it yields the whole run and returns 5.
     */
    private static int appendRun(
            List<DebugRawPath> out,
            TerrainSamplingMode mode,
            List<BlockPos> run,
            boolean coarse,
            int remaining) {
        int offset = 0;
        while (remaining >= 2 && offset < run.size() - 1) {
            int end = Math.min(run.size(), offset + remaining);
            List<BlockPos> part = List.copyOf(run.subList(offset, end));
            out.add(new DebugRawPath(
                    mode,
                    coarse ? part : List.of(),
                    coarse ? List.of() : part));
            remaining -= part.size();
            offset = end - 1;
        }
        return remaining;
    }

    /**
     * Keeps each segment whose XZ bounding box overlaps the rectangle, so a segment crossing it
     * with both ends outside still counts, and Y is ignored. Consecutive kept segments merge into
     * one run of at least two points. For example, with A–B and C–D visible but B–C not, the
     * result is [A,B] and [C,D]. Fewer than two nodes give an empty list.
     */
    static List<List<BlockPos>> clipRuns(
            List<BlockPos> nodes,
            int minX,
            int minZ,
            int maxX,
            int maxZ) {
        ArrayList<List<BlockPos>> runs = new ArrayList<>();
        ArrayList<BlockPos> current = new ArrayList<>();
        for (int i = 1; i < nodes.size(); i++) {
            BlockPos a = nodes.get(i - 1);
            BlockPos b = nodes.get(i);
            boolean visible = Math.max(a.getX(), b.getX()) >= minX
                    && Math.min(a.getX(), b.getX()) <= maxX
                    && Math.max(a.getZ(), b.getZ()) >= minZ
                    && Math.min(a.getZ(), b.getZ()) <= maxZ;
            if (visible) {
                if (current.isEmpty()) {
                    // The first visible segment of a run also supplies its start point, so shared
                    // points are never duplicated.
                    current.add(a);
                }
                current.add(b);
            } else if (!current.isEmpty()) {
                runs.add(List.copyOf(current));
                current.clear();
            }
        }
        if (!current.isEmpty()) {
            runs.add(List.copyOf(current));
        }
        return runs;
    }

    /**
     * Reads only the header of each .rwdebug file, without inflating the payload. Files with a bad
     * header are logged and left out until write replaces them, and a missing directory leaves the
     * index empty but marked done.
     */
    private void ensureIndex() throws IOException {
        if (indexed) return;
        if (Files.isDirectory(root)) {
            try (DirectoryStream<Path> files =
                         Files.newDirectoryStream(root, "*.rwdebug")) {
                for (Path file : files) {
                    try (DataInputStream in = new DataInputStream(
                            Files.newInputStream(file))) {
                        index.put(file, readHeader(in));
                    } catch (IOException e) {
                        LOGGER.warn("Cannot index raw path debug file {}", file, e);
                    }
                }
            }
        }
        indexed = true;
    }

    private void write(Path file, DebugRawPath path) throws IOException {
        // Records with more than 100,000 points in either list, which readNodes would reject, are
        // dropped without error.
        if (path.coarse().size() > MAX_POINTS_PER_PATH
                || path.accurate().size() > MAX_POINTS_PER_PATH) {
            return;
        }
        // Bounds cover both lists; with both empty they keep min above max and intersect no
        // ordinary rectangle.
        Bounds bounds = Bounds.of(path);
        ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
        try (DataOutputStream raw = new DataOutputStream(rawBytes)) {
            writeNodes(raw, path.coarse());
            writeNodes(raw, path.accurate());
        }
        // Each list is a 4-byte count followed by 12 bytes per point. For example, 3 accurate
        // points and no coarse points give 4 + 4 + 36 = 44 bytes.
        byte[] rawPayload = rawBytes.toByteArray();
        CRC32 checksum = new CRC32();
        // The checksum covers the uncompressed payload, so read checks it after inflating.
        checksum.update(rawPayload);

        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(fileBytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(path.mode().name());
            out.writeInt(bounds.minX());
            out.writeInt(bounds.minZ());
            out.writeInt(bounds.maxX());
            out.writeInt(bounds.maxZ());
            out.writeLong(checksum.getValue());
            // Closing the deflater writes the final compressed block; fileBytes is complete only
            // after this block.
            try (DeflaterOutputStream deflated = new DeflaterOutputStream(out)) {
                deflated.write(rawPayload);
            }
        }
        FileStorageIO.writeBytesAtomic(file, fileBytes.toByteArray());
        // The index changes only after the bytes are written, so a failed write keeps the previous
        // bounds.
        index.put(file, bounds);
    }

    private static DebugRawPath read(Path file) throws IOException {
        // File size is checked before anything is read, to bound the work done on a corrupt or
        // foreign file.
        if (Files.size(file) > MAX_FILE_BYTES) {
            throw new IOException("debug path file too large");
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            readHeaderPrefix(in);
            TerrainSamplingMode mode = TerrainSamplingMode.valueOf(in.readUTF());
            // skip the bounds, which only the index needs
            in.skipNBytes(16);
            long expected = in.readLong();
            byte[] rawPayload;
            try (InflaterInputStream inflated = new InflaterInputStream(in)) {
                // Reading one byte past the limit tells a payload of exactly the limit apart from
                // an oversized one, without inflating everything.
                rawPayload = inflated.readNBytes(MAX_PAYLOAD_BYTES + 1);
            }
            if (rawPayload.length > MAX_PAYLOAD_BYTES) {
                throw new IOException("debug path payload too large");
            }
            CRC32 checksum = new CRC32();
            checksum.update(rawPayload);
            if (checksum.getValue() != expected) {
                throw new IOException("debug path checksum mismatch");
            }
            try (DataInputStream raw = new DataInputStream(
                    new ByteArrayInputStream(rawPayload))) {
                List<BlockPos> coarse = readNodes(raw);
                List<BlockPos> accurate = readNodes(raw);
                // On a ByteArrayInputStream, available() is the exact count of unread bytes, so
                // any data after the two lists is rejected.
                if (raw.available() != 0) {
                    throw new IOException("trailing debug path data");
                }
                return new DebugRawPath(mode, coarse, accurate);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("unknown debug path sampling mode", e);
        }
    }

    private static Bounds readHeader(DataInputStream in) throws IOException {
        readHeaderPrefix(in);
        // The mode name is skipped here and not validated; only read checks it.
        in.readUTF();
        return new Bounds(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    private static void readHeaderPrefix(DataInputStream in)
            throws IOException {
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("unknown debug path schema");
        }
    }

    private static void writeNodes(DataOutputStream out, List<BlockPos> nodes)
            throws IOException {
        out.writeInt(nodes.size());
        for (BlockPos node : nodes) {
            out.writeInt(node.getX());
            out.writeInt(node.getY());
            out.writeInt(node.getZ());
        }
    }

    private static List<BlockPos> readNodes(DataInputStream in) throws IOException {
        int count = in.readInt();
        // The count is checked before allocating, so a corrupt count cannot force a huge list.
        if (count < 0 || count > MAX_POINTS_PER_PATH) {
            throw new IOException("invalid debug path node count");
        }
        ArrayList<BlockPos> nodes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            nodes.add(new BlockPos(
                    in.readInt(),
                    in.readInt(),
                    in.readInt()));
        }
        return List.copyOf(nodes);
    }

    /**
     * A name-based UUID of "first:second" maps the same key to the same file every time, so
     * recording again replaces it. The name depends on the string forms of first() and second(),
     * in that order.
     */
    private Path fileFor(PlannedPathKey key) {
        String endpoints = key.first() + ":" + key.second();
        return root.resolve(UUID.nameUUIDFromBytes(
                endpoints.getBytes(StandardCharsets.UTF_8)
        ) + ".rwdebug");
    }

    /**
     * An inclusive XZ box; intersects treats touching edges as overlap.
     */
    private record Bounds(int minX, int minZ, int maxX, int maxZ) {
        static Bounds of(DebugRawPath path) {
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (List<BlockPos> nodes : List.of(
                    path.coarse(),
                    path.accurate())) {
                for (BlockPos node : nodes) {
                    minX = Math.min(minX, node.getX());
                    minZ = Math.min(minZ, node.getZ());
                    maxX = Math.max(maxX, node.getX());
                    maxZ = Math.max(maxZ, node.getZ());
                }
            }
            return new Bounds(minX, minZ, maxX, maxZ);
        }

        boolean intersects(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            return maxX >= otherMinX && minX <= otherMaxX
                    && maxZ >= otherMinZ && minZ <= otherMaxZ;
        }

        /**
         * Returns 0 for a point inside the box, and uses long math to avoid int overflow. For
         * example, for box 0..10 × 0..10 and point (13, −4), dx = 3 and dz = 4, giving 25.
         */
        long distanceSquared(int x, int z) {
            long dx = Math.max(0, Math.max((long) minX - x, (long) x - maxX));
            long dz = Math.max(0, Math.max((long) minZ - z, (long) z - maxZ));
            return dx * dx + dz * dz;
        }
    }
}
