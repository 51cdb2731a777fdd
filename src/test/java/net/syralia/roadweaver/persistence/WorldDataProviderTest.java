/*
 * Checks that a connections file the provider cannot parse makes getStructureConnections return
 * null. The file is also moved aside: afterwards, the planning directory holds only one file,
 * named connections.json.corrupt- plus a suffix, with the original text unchanged.
 */
package net.syralia.roadweaver.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldDataProviderTest {

    @Test
    void anUnreadableConnectionListIsSetAsideAndTheWorldHasNone(@TempDir Path dir) throws IOException {
        ServerLevel level = new MinecraftServer(dir.resolve("world"), 42L, (ready, total) -> { }).overworld();
        // The directory has to be created first, because the freshly built world has no planning
        // data.
        Path file = Files.createDirectories(dir.resolve("world/roadweaver/planning")).resolve("connections.json");
        // A status no connection has makes the list unreadable.
        String unreadable = "[{\"from\":[1,2,3],\"to\":[4,5,6],\"status\":\"LOST\"}]";
        Files.writeString(file, unreadable);

        assertNull(WorldDataProvider.getInstance().getStructureConnections(level));
        try (Stream<Path> files = Files.list(file.getParent())) {
            List<Path> aside = files.toList();
            // A count of one shows that the unreadable file was renamed, not copied, so no
            // connections.json remains.
            assertEquals(1, aside.size());
            assertTrue(aside.getFirst().getFileName().toString().startsWith("connections.json.corrupt-"), aside.toString());
            assertEquals(unreadable, Files.readString(aside.getFirst()));
        }
    }
}
