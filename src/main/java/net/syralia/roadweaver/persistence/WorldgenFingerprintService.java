package net.syralia.roadweaver.persistence;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

import net.minecraft.SharedConstants;
import net.minecraft.server.level.ServerLevel;

/** The base world-generation identity of a level: its seed and dimension, under the game's data version. */
public final class WorldgenFingerprintService {
    static final int VERSION = 1;

    private WorldgenFingerprintService() {
    }

    public static WorldgenFingerprint forLevel(ServerLevel level) {
        String identity = "roadweaver:worldgen\0" + level.dimension().identifier() + "\0" + level.getSeed();
        return new WorldgenFingerprint(Hashing.sha256().hashString(identity, StandardCharsets.UTF_8).toString(),
                VERSION, SharedConstants.WORLD_VERSION);
    }
}
