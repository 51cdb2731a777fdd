package net.syralia.roadweaver.persistence.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class RoadChangeNotifierTest {

    @Test
    void eachKindOfChangeReachesEveryListenerOnce() {
        ServerLevel level = new MinecraftServer(Path.of("world"), 0L, (ready, total) -> { }).overworld();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        RoadChangeListener a = recorder(first, level);
        RoadChangeNotifier.addListener(a);
        RoadChangeNotifier.addListener(a);
        RoadChangeNotifier.addListener(null);
        RoadChangeNotifier.addListener(recorder(second, level));

        RoadChangeNotifier.chunksChanged(level, List.of(7L, 9L));
        RoadChangeNotifier.plansInvalidated(level);
        RoadChangeNotifier.levelCleared(level);
        RoadChangeNotifier.allCleared();

        List<String> expected = List.of("chunks [7, 9]", "plans", "level", "all");
        assertEquals(expected, first);
        assertEquals(expected, second);
    }

    private static RoadChangeListener recorder(List<String> log, ServerLevel expected) {
        return new RoadChangeListener() {
            @Override
            public void onChunksChanged(ServerLevel level, Collection<Long> changedCenters) {
                if (level == expected) log.add("chunks " + changedCenters);
            }

            @Override
            public void onPlansInvalidated(ServerLevel level) {
                if (level == expected) log.add("plans");
            }

            @Override
            public void onLevelCleared(ServerLevel level) {
                if (level == expected) log.add("level");
            }

            @Override
            public void onAllCleared() {
                log.add("all");
            }
        };
    }
}
