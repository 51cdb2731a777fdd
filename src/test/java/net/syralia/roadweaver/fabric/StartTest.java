/*
 * Runs the host's full start on a fresh temporary folder and checks the files the mod leaves under
 * world/roadweaver: road files, a connections file with a completed entry, accurate terrain
 * samples and surface atlas data. Both tests load the config first. One runs an integrated game
 * with a player at 200,150; the other passes the extra run arguments and registers a client tick
 * listener that must never fire.
 */
package net.syralia.roadweaver.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.host.Host;
import net.syralia.roadweaver.config.ConfigService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the host runs it, on a new folder: what the mod leaves in the world folder. */
class StartTest {
    /**
     * Counts regular files anywhere below world/roadweaver/<category>, giving 0 when the folder
     * was never made, so a missing category fails the > 0 checks instead of throwing.
     */
    private static long files(Path dir, String category) throws IOException {
        Path root = dir.resolve("world/roadweaver").resolve(category);
        if (!Files.isDirectory(root)) return 0;
        try (Stream<Path> all = Files.walk(root)) {
            return all.filter(Files::isRegularFile).count();
        }
    }

    /** The roads built and their connections completed, the accurate samples, and the atlas of what the player saw. */
    private static void assertTheMapWasMade(Path dir) throws IOException {
        assertTrue(files(dir, "roads") > 0);
        // Finding the quoted name in the raw JSON is enough to show that at least one connection
        // reached COMPLETED.
        assertTrue(Files.readString(dir.resolve("world/roadweaver/planning/connections.json")).contains("\"COMPLETED\""));
        assertTrue(files(dir, "terrain/accurate") > 0);
        assertTrue(files(dir, "atlas/surface") > 0);
    }

    @Test
    void theIntegratedStartBuildsTheFirstRoadsAndMapsWhatThePlayerSaw(@TempDir Path dir) throws Exception {
        ConfigService.load(dir.resolve("config/roadweaver.json"));
        // Seed 42, three ticks and one player position; the summary echoes the tick count and the
        // player's x.
        String summary = Host.run(42L, 3, dir, List.of(new int[]{200, 150}));
        assertTheMapWasMade(dir);
        assertTrue(summary.contains("ticks=3") && summary.contains("player at 200,"), summary);
    }

    @Test
    void aDedicatedServerRunsWithoutAClient(@TempDir Path dir) throws Exception {
        ConfigService.load(dir.resolve("config/roadweaver.json"));
        int[] clientTicks = {0};
        // The one-element array lets the lambda count ticks, and the listener is registered before
        // the run so that any client tick would be seen.
        ClientTickEvents.END_CLIENT_TICK.register(client -> clientTicks[0]++);
        Host.run(42L, 3, dir, List.of(new int[]{200, 150}), true, false, List.of());
        assertTheMapWasMade(dir);
        assertEquals(0, clientTicks[0]);
    }
}
