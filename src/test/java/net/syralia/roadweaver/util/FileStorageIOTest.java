package net.syralia.roadweaver.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class FileStorageIOTest {

    @Test
    void atomicWriteCreatesFoldersReplacesAndLeavesNoTemporaryFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("a/b/tile.bin");
        FileStorageIO.writeBytesAtomic(file, new byte[]{1, 2, 3});
        FileStorageIO.writeBytesAtomic(file, new byte[]{4});

        assertArrayEquals(new byte[]{4}, Files.readAllBytes(file));
        try (Stream<Path> files = Files.list(file.getParent())) {
            assertEquals(List.of(file), files.toList());
        }
    }

    @Test
    void quarantineMovesTheCorruptFileAside(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("explored.bin");
        Files.write(file, new byte[]{9, 9});

        FileStorageIO.quarantineCorrupt(file, LoggerFactory.getLogger("roadweaver"), "corrupt");

        assertFalse(Files.exists(file));
        try (Stream<Path> files = Files.list(dir)) {
            Path moved = files.findFirst().orElseThrow();
            assertTrue(moved.getFileName().toString().startsWith("explored.bin.corrupt-"));
            assertArrayEquals(new byte[]{9, 9}, Files.readAllBytes(moved));
        }
    }
}
