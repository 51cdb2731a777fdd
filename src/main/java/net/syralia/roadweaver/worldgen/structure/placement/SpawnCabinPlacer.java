package net.syralia.roadweaver.worldgen.structure.placement;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;

/**
 * The spawn cabin: its place is predicted from the seed before the world's spawn is searched, so
 * the first roads can be planned from it, and the cabin is built there once the search is done.
 */
public final class SpawnCabinPlacer {
    /** Half the cabin's outer edge: the cabin is 7 × 7 blocks around the spawn. */
    static final int HALF = 3;
    static final int WALL_HEIGHT = 3;
    private static final Map<ServerLevel, BlockPos> PLANNED = Collections.synchronizedMap(new WeakHashMap<>());

    private SpawnCabinPlacer() {
    }

    /**
     * The first chunk centre, on rings around 0, 0, whose 7 × 7 area is predicted dry land above
     * the sea with at most 2 blocks of relief; 0, 0 when none is within 16 rings.
     */
    public static BlockPos predictSpawn(ServerLevel level) {
        SeedTerrainService terrain = SeedTerrainService.forLevel(level);
        BlockPos spawn = null;
        for (int ring = 0; ring <= 16 && spawn == null; ring++) {
            for (int cx = -ring; cx <= ring && spawn == null; cx++) {
                for (int cz = -ring; cz <= ring && spawn == null; cz++) {
                    if (Math.max(Math.abs(cx), Math.abs(cz)) == ring) spawn = flatLand(level, terrain, cx * 16 + 8, cz * 16 + 8);
                }
            }
        }
        if (spawn == null) spawn = new BlockPos(0, terrain.column(0, 0).surface(), 0);
        PLANNED.put(level, spawn);
        return spawn;
    }

    private static BlockPos flatLand(ServerLevel level, SeedTerrainService terrain, int x, int z) {
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                SeedTerrainService.Column column = terrain.column(x + dx, z + dz);
                if (column.wet() || column.surface() <= level.getSeaLevel()) return null;
                low = Math.min(low, column.surface());
                high = Math.max(high, column.surface());
            }
        }
        return high - low <= 2 ? new BlockPos(x, terrain.column(x, z).surface(), z) : null;
    }

    /** Builds the cabin at the predicted spawn and sets the world's spawn inside it; nothing without a prediction. */
    public static void placePlannedCabin(ServerLevel level) {
        BlockPos spawn = PLANNED.remove(level);
        if (spawn == null) return;
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        int floor = spawn.getY() - 1;
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                boolean wall = Math.abs(dx) == HALF || Math.abs(dz) == HALF;
                for (int y = floor - 2; y <= floor + WALL_HEIGHT + 1; y++) {
                    BlockPos at = new BlockPos(spawn.getX() + dx, y, spawn.getZ() + dz);
                    boolean door = dx == 0 && dz == -HALF && y > floor && y <= floor + 2;
                    boolean solid = y <= floor || y == floor + WALL_HEIGHT + 1 || wall && !door;
                    level.setBlock(at, solid ? planks : air, 3);
                }
            }
        }
        level.setRespawnData(LevelData.RespawnData.of(Level.OVERWORLD, spawn, 0.0F, 0.0F));
    }
}
