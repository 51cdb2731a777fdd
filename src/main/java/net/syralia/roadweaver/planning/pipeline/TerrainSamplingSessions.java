package net.syralia.roadweaver.planning.pipeline;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;

/** Per level and sampling mode, which backend and device last produced the terrain. */
public final class TerrainSamplingSessions {
    private static final Map<ServerLevel, Map<TerrainSamplingMode, Session>> SESSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TerrainSamplingSessions() {
    }

    public static Session forMode(ServerLevel level, TerrainSamplingMode mode) {
        synchronized (SESSIONS) {
            return SESSIONS.computeIfAbsent(level, key -> new EnumMap<>(TerrainSamplingMode.class))
                    .computeIfAbsent(mode, key -> new Session());
        }
    }

    public static final class Session {
        private volatile String backend = "-";
        private volatile String device = "-";

        public void recordBackend(String backend, String device) {
            this.backend = backend;
            this.device = device;
        }

        public String backend() {
            return backend;
        }

        public String device() {
            return device;
        }
    }
}
