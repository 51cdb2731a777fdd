/*
 * Stores compiled OpenCL program binaries on disk, named by a SHA-256 of a version tag, the device
 * fingerprint and the source. Each file starts with the 32-byte SHA-256 of its payload, so
 * truncated or altered files are rejected on read. read refreshes the modification time, and trim,
 * which runs after each write, deletes the oldest files first beyond a file count and a total size
 * limit. I/O failures are swallowed: read returns null and write only logs, so callers can treat
 * any failure as a cache miss.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 磁盘上的程序二进制缓存；以设备指纹和源码摘要为键，并以 SHA-256 校验内容。 */
final class OpenCLProgramBinaryCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    private static final int DIGEST_BYTES = 32;
    private static final int MAX_BINARY_BYTES = 64 * 1024 * 1024;
    private static final long MAX_CACHE_BYTES = 128L * 1024L * 1024L;
    private static final int MAX_FILES = 32;

    private OpenCLProgramBinaryCache() {
    }

    static Path pathFor(String source, String deviceFingerprint) {
        Path directory = Path.of(System.getProperty(
            "roadweaver.opencl.cacheDirectory", "cache/roadweaver/opencl"));
        return pathFor(directory, source, deviceFingerprint);
    }

    static Path pathFor(Path directory, String source, String deviceFingerprint) {
        // The NUL separators keep the boundary between fingerprint and source unambiguous.
        // Changing the version prefix gives every entry a new name.
        String identity = "roadweaver-opencl-v1\0" + deviceFingerprint + "\0" + source;
        String key = HexFormat.of().formatHex(digest(identity.getBytes(StandardCharsets.UTF_8)));
        // The name is 64 lowercase hex characters plus .bin, which is exactly the pattern trim
        // considers.
        return directory.resolve(key + ".bin");
    }

    static byte[] read(Path path) {
        try {
            long size = Files.size(path);
            // The size is checked before reading, so oversized files are never loaded. A file no
            // larger than the digest holds no payload, which matches write refusing empty
            // binaries.
            if (size <= DIGEST_BYTES || size > MAX_BINARY_BYTES + DIGEST_BYTES) {
                return null;
            }
            byte[] entry = Files.readAllBytes(path);
            byte[] binary = Arrays.copyOfRange(entry, DIGEST_BYTES, entry.length);
            // The stored prefix is compared with a digest recomputed over the payload.
            if (!MessageDigest.isEqual(Arrays.copyOf(entry, DIGEST_BYTES), digest(binary))) {
                return null;
            }
            try {
                Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
            } catch (IOException ignored) {
                // 缓存本身已经有效；时间戳更新失败不应让可用二进制退回 C 编译。
            }
            return binary;
        } catch (IOException | SecurityException failure) {
            return null;
        }
    }

    static void write(Path path, byte[] binary) {
        if (binary.length == 0 || binary.length > MAX_BINARY_BYTES) {
            return;
        }
        Path temporary = null;
        try {
            Files.createDirectories(path.getParent());
            byte[] entry = new byte[DIGEST_BYTES + binary.length];
            System.arraycopy(digest(binary), 0, entry, 0, DIGEST_BYTES);
            System.arraycopy(binary, 0, entry, DIGEST_BYTES, binary.length);
            // The temporary file is created in the target directory, so the move stays on one file
            // store and a reader sees either the old file or the complete new one.
            temporary = Files.createTempFile(path.getParent(), "program-", ".tmp");
            Files.write(temporary, entry);
            try {
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // Trimming only runs after a successful write.
            trim(path.getParent());
        } catch (IOException | SecurityException failure) {
            LOGGER.debug("OpenCL 二进制缓存写入失败: {}", failure.getMessage());
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // leftovers from a failed write.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException | SecurityException ignored) {
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent writers in this JVM do not trim at the same time. Files are
     * sorted newest first, and the running total still counts deleted files, so once 32 files or
     * 128 MiB is passed, every older file is deleted. For example, with files of 100 MiB then 40
     * MiB, the second brings the total to 140 MiB and is removed.
     */
    private static synchronized void trim(Path directory) throws IOException {
        List<Path> entries;
        try (Stream<Path> files = Files.list(directory)) {
            entries = files
                .filter(path -> path.getFileName().toString().matches("[0-9a-f]{64}\\.bin"))
                .sorted(Comparator.comparing(OpenCLProgramBinaryCache::lastModified).reversed())
                .toList();
        }
        long bytes = 0L;
        for (int i = 0; i < entries.size(); i++) {
            Path entry = entries.get(i);
            bytes += Files.size(entry);
            if (i >= MAX_FILES || bytes > MAX_CACHE_BYTES) {
                Files.deleteIfExists(entry);
            }
        }
    }

    private static FileTime lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException failure) {
            // A file whose timestamp cannot be read sorts as the oldest and is trimmed first.
            return FileTime.fromMillis(0L);
        }
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
