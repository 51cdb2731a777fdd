/*
 * Stores each planned path in its own binary file, named from the key's two numbers, holding the
 * fingerprint as modified UTF-8, then a count, then one packed long per position. load returns
 * empty both when the file is absent and when its fingerprint differs, so paths searched under
 * other settings are ignored but stay on disk until save or delete replaces them.
 */
package net.syralia.roadweaver.planning.path;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.PlannedPathKey;
import net.syralia.roadweaver.util.FileStorageIO;

/** One file a path: the fingerprint it was searched under, then its packed positions. */
final class FilePlannedPathStore implements PlannedPathStore {
    private final Path root;

    FilePlannedPathStore(Path root) {
        this.root = root;
    }

    private Path file(PlannedPathKey key) {
        // Both longs in hex joined by an underscore: first 255 and second 16 give "ff_10.path";
        // negative values print as sixteen hex digits with no sign.
        return root.resolve(Long.toHexString(key.first()) + "_" + Long.toHexString(key.second()) + ".path");
    }

    @Override
    public Optional<List<BlockPos>> load(PlannedPathKey key, String expectedFingerprint) throws IOException {
        byte[] bytes;
        try {
            // Only absence means empty; other read errors propagate, as does an EOFException from
            // a truncated file.
            bytes = Files.readAllBytes(file(key));
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
        try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes))) {
            // A mismatch stops before any position is read.
            if (!in.readUTF().equals(expectedFingerprint)) return Optional.empty();
            int count = in.readInt();
            List<BlockPos> path = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long packed = in.readLong();
                // Unpacks with BlockPos's own layout, matching asLong in save.
                path.add(new BlockPos(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed)));
            }
            return Optional.of(List.copyOf(path));
        }
    }

    @Override
    public void save(PlannedPathKey key, String fingerprint, List<BlockPos> path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeUTF throws if the fingerprint encodes to more than 65535 bytes.
            out.writeUTF(fingerprint);
            out.writeInt(path.size());
            for (BlockPos pos : path) out.writeLong(pos.asLong());
        }
        // Everything is encoded in memory first, so an encoding failure never touches the existing
        // file.
        FileStorageIO.writeBytesAtomic(file(key), bytes.toByteArray());
    }

    @Override
    public void delete(PlannedPathKey key) throws IOException {
        Files.deleteIfExists(file(key));
    }
}
