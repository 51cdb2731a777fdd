/*
 * Checks that ConfigService.load reads a JSON file into the shared settings that ConfigService.get
 * returns, repairing values it cannot use and writing the result back. Each test loads its own
 * file from a temporary folder, so the global settings it reads are the ones it just loaded. A
 * file that cannot be parsed is moved aside under a corrupt- name and replaced by defaults.
 */
package net.syralia.roadweaver.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.syralia.roadweaver.config.sub.ExperimentalRoadConfig.SeedSamplingBackend;
import net.syralia.roadweaver.config.sub.PlanningConfig.PlanningAlgorithm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigServiceTest {

    @Test
    void sanitizeRepairsOutOfRangeValuesReadFromTheFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("roadweaver.json");
        // Every value here is out of range or unknown except debugRawPaths, which must come
        // through the repair untouched.
        Files.writeString(file, """
                {"planning": {"planningAlgorithm": "NO_SUCH", "debugRawPaths": true},
                 "performance": {"threadDutyCycle": 0, "initialGenerationThreads": -3,
                                 "openclDevicePreference": "CPU"},
                 "pathfinding": {"aStarStep": 0, "elevationWeight": -2.5},
                 "experimental": {"seedSamplingBackend": "CPU"}}
                """);
        ConfigService.load(file);

        ModConfig config = ConfigService.get();
        // An unknown enum name falls back to RNG instead of failing the load.
        assertEquals(PlanningAlgorithm.RNG, config.planning().planningAlgorithm());
        assertTrue(config.planning().debugRawPaths());
        // Zero and negative counts are both raised to 1, e.g. -3 threads become 1.
        assertEquals(1, config.performance().threadDutyCycle());
        assertEquals(1, config.performance().initialGenerationThreads());
        // The step is checked through effectiveAStarStep, which gives 1 for a stored 0.
        assertEquals(1, config.pathfinding().effectiveAStarStep());
        // A negative weight is clamped to 0.0 rather than made positive.
        assertEquals(0.0D, config.pathfinding().elevationWeight());
        assertEquals(SeedSamplingBackend.CPU, config.experimental().seedSamplingBackend(config.performance()));

        // What was repaired is what the file now holds.
        ConfigService.load(file);
        // A second load only sees 1 here if the first load stored the repaired settings in place
        // of the 0 written above.
        assertEquals(1, ConfigService.get().performance().threadDutyCycle());
        assertTrue(ConfigService.get().planning().debugRawPaths());
    }

    @Test
    void unreadableFileIsSetAsideForDefaults(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("roadweaver.json");
        Files.writeString(file, "{ not json");
        ConfigService.load(file);

        // The defaults are written, and the unreadable file is kept beside them as it was.
        assertFalse(ConfigService.get().planning().debugRawPaths());
        try (Stream<Path> files = Files.list(dir)) {
            // The temporary folder held only the config file, so any other entry is the
            // moved-aside copy; orElseThrow fails the test if there is none.
            Path aside = files.filter(other -> !other.equals(file)).findFirst().orElseThrow();
            assertTrue(aside.getFileName().toString().startsWith("roadweaver.json.corrupt-"), aside.toString());
            assertEquals("{ not json", Files.readString(aside));
        }
        // The replacement file holds a debugRawPaths key, so the defaults were written out, not
        // just kept in memory.
        assertTrue(Files.readString(file).contains("debugRawPaths"));
    }
}
