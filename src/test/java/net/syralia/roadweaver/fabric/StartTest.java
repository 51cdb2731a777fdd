package net.syralia.roadweaver.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.host.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startRunsTheEntryPointsAndASeededWorldThroughStartTicksAndStop(@TempDir Path dir) throws Exception {
        List<String> events = new ArrayList<>();
        ServerLifecycleEvents.SERVER_STARTING.register(server -> events.add("starting"));
        ServerLifecycleEvents.SERVER_STARTED.register(server -> events.add("started"));
        ServerTickEvents.END_SERVER_TICK.register(server -> events.add("tick"));
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, fresh) -> {
            if (!events.contains("chunk")) events.add("chunk");
        });
        ServerLevelEvents.UNLOAD.register((server, level) -> events.add("unload"));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> events.add("stopping"));

        String summary = Host.run(42L, 3, dir, List.of(new int[]{200, 150}));

        // The main entry point loaded the config, which writes the file back.
        assertTrue(Files.isRegularFile(dir.resolve("config/roadweaver.json")));
        assertEquals(List.of("starting", "chunk", "started", "tick", "tick", "tick", "stopping", "unload"), events);
        assertTrue(summary.contains("mixin configs [roadweaver.mixins.json]"), summary);
        assertTrue(summary.contains("ticks=3") && summary.contains("player at 200,"), summary);
    }
}
