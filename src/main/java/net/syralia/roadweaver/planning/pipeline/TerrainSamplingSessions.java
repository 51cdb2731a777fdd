package net.syralia.roadweaver.planning.pipeline;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;

/** Per level and sampling mode, told which backend and device produced the terrain; nothing here reads it back. */
public final class TerrainSamplingSessions {
    private static final Session SESSION = new Session();

    private TerrainSamplingSessions() {
    }

    public static Session forMode(ServerLevel level, TerrainSamplingMode mode) {
        return SESSION;
    }

    public static final class Session {
        public void recordBackend(String backend, String device) {
        }
    }
}
