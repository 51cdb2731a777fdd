package net.syralia.roadweaver.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.LevelData;
import net.syralia.roadweaver.core.model.StructureInfo;
import net.syralia.roadweaver.persistence.StructureFileStorage;

/**
 * Finds the structures a level's generator places, from its structure sets and the seed alone, and
 * records them in {@link StructureFileStorage} as road endpoints.
 */
public final class StructureDiscoveryService {
    /** Blocks around the world spawn searched when the server starts. */
    public static final int SPAWN_RADIUS = 512;

    private StructureDiscoveryService() {
    }

    /** The world spawn, or 0, 0 before one is set. */
    public static BlockPos spawn(ServerLevel level) {
        LevelData.RespawnData spawn = level.getServer().getWorldData().getRespawnData();
        return spawn == null ? new BlockPos(0, 0, 0) : spawn.pos();
    }

    /** Discovers the structures around the world spawn. */
    public static List<StructureInfo> discoverFromLevel(ServerLevel level) {
        BlockPos center = spawn(level);
        return discoverArea(level, center.getX() - SPAWN_RADIUS, center.getZ() - SPAWN_RADIUS,
                center.getX() + SPAWN_RADIUS, center.getZ() + SPAWN_RADIUS);
    }

    /** The structures whose chunk centre lies in the rectangle (bounds inclusive); new ones are recorded. */
    public static List<StructureInfo> discoverArea(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        List<StructureInfo> found = new ArrayList<>();
        long seed = level.getSeed();
        level.registryAccess().<StructureSet>lookupOrThrow(Registries.STRUCTURE_SET).listElements().forEach(set -> {
            var placement = set.value().placement();
            String id = set.value().structure().unwrapKey().map(key -> key.identifier().toString()).orElse("unknown");
            int regionBlocks = placement.spacing() * 16;
            for (int rx = Math.floorDiv(minX, regionBlocks); rx <= Math.floorDiv(maxX, regionBlocks); rx++) {
                for (int rz = Math.floorDiv(minZ, regionBlocks); rz <= Math.floorDiv(maxZ, regionBlocks); rz++) {
                    ChunkPos chunk = placement.getPotentialStructureChunk(seed, rx, rz);
                    int x = chunk.getMinBlockX() + 8, z = chunk.getMinBlockZ() + 8;
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        found.add(new StructureInfo(new BlockPos(x, 0, z), id, false));
                    }
                }
            }
        });
        StructureFileStorage.add(level, found, StructureFileStorage.SOURCE_DISCOVERED);
        return found;
    }
}
