// Stand-in for Minecraft's MinecraftServer: creates the seeded overworld, sets the spawn, ticks and stops.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;

public class MinecraftServer {
    /** Chunks kept loaded around the spawn, and sent around a player. */
    public static final int SPAWN_RADIUS = 2;
    public static final int VIEW_DISTANCE = 3;

    private final Path worldFolder;
    private final ServerLevelData worldData = new ServerLevelData();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final LevelLoadListener loadListener;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldFolder, long seed, LevelLoadListener loadListener) {
        this.worldFolder = worldFolder;
        this.loadListener = loadListener;
        NoiseBasedChunkGenerator generator = NoiseBasedChunkGenerator.overworld();
        RandomState random = RandomState.create(generator.generatorSettings().value(), seed);
        // Only the overworld exists here; the game's server also creates the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, generator,
                new ChunkGeneratorStructureState(random, seed)));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    private boolean dedicated;

    /** By default the client runs in the same process, as with a single-player world. */
    public boolean isDedicatedServer() {
        return dedicated;
    }

    public void setDedicatedServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public LevelData getWorldData() {
        return worldData;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Opens the world: SERVER_STARTING, the spawn search, the spawn area, then SERVER_STARTED. */
    public void startServer() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        setInitialSpawn(overworld(), worldData, false, false, loadListener);
        prepareLevels();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Spawn: the first dry column on rings of chunk centres around 0,0, else 0,0. */
    private static void setInitialSpawn(ServerLevel level, ServerLevelData levelData, boolean bonusChest,
                                        boolean debug, LevelLoadListener loadListener) {
        // bonusChest and debug are ignored here; the game's setInitialSpawn places a bonus chest
        // when asked and uses a fixed spawn in debug worlds.
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().getGeneratorState().randomState();
        BlockPos spawn = null;
        for (int ring = 0; ring <= 16 && spawn == null; ring++) {
            for (int cx = -ring; cx <= ring && spawn == null; cx++) {
                for (int cz = -ring; cz <= ring && spawn == null; cz++) {
                    if (Math.max(Math.abs(cx), Math.abs(cz)) != ring) continue;
                    int x = cx * 16 + 8, z = cz * 16 + 8;
                    int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
                    int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    if (surface == floor && surface > generator.getSeaLevel()) spawn = new BlockPos(x, surface, z);
                }
            }
        }
        if (spawn == null) {
            spawn = new BlockPos(0, generator.getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE_WG, level, random), 0);
        }
        levelData.setSpawn(LevelData.RespawnData.of(level.dimension(), spawn, 0.0F, 0.0F));
    }

    /** Loads the chunks around the spawn. */
    private void prepareLevels() {
        ServerLevel level = overworld();
        ChunkPos center = spawnChunk();
        int side = SPAWN_RADIUS * 2 + 1;
        int ready = 0;
        for (int dz = -SPAWN_RADIUS; dz <= SPAWN_RADIUS; dz++) {
            for (int dx = -SPAWN_RADIUS; dx <= SPAWN_RADIUS; dx++) {
                level.getChunkSource().getChunk(center.x() + dx, center.z() + dz);
                loadListener.updateProgress(++ready, side * side);
            }
        }
    }

    private ChunkPos spawnChunk() {
        BlockPos spawn = worldData.getRespawnData().pos();
        return new ChunkPos(spawn.getX() >> 4, spawn.getZ() >> 4);
    }

    /** A player joins at the spawn. */
    public ServerPlayer joinPlayer(String name) {
        ServerPlayer player = new ServerPlayer(name, overworld(), worldData.getRespawnData().pos());
        playerList.placeNewPlayer(player);
        return player;
    }

    /**
     * Hands a task to the server thread, from any thread: it runs at the start of the next tick, in the order
     * given. A task that schedules another leaves it for the tick after.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One tick: the scheduled tasks run, chunks are sent around players, chunks far from everyone and without a
     * ticket unload, then END_SERVER_TICK.
     */
    public void tickServer() {
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        tickCount++;
        for (ServerPlayer player : playerList.getPlayers()) {
            player.chunkSender.sendNextChunks(player, VIEW_DISTANCE);
        }
        for (ServerLevel level : levels.values()) {
            for (LevelChunk chunk : level.getChunkSource().loadedChunks()) {
                if (!isNeeded(level, chunk.getPos())) level.unload(chunk);
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    private boolean isNeeded(ServerLevel level, ChunkPos pos) {
        if (level == overworld() && distance(pos, spawnChunk()) <= SPAWN_RADIUS) return true;
        if (level.getChunkSource().hasTicket(pos)) return true;
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.level() == level && distance(pos, player.chunkPosition()) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    private static int distance(ChunkPos a, ChunkPos b) {
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }

    /** SERVER_STOPPING, then every level unloads its chunks and itself, and the players are disconnected. */
    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        // Chunks are only unloaded and kept in memory, not written to disk as the game's
        // stopServer does when it saves the levels.
        for (ServerLevel level : levels.values()) {
            List<LevelChunk> chunks = level.getChunkSource().loadedChunks();
            chunks.forEach(level::unload);
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(this, level);
        }
        playerList.getPlayers().forEach(ServerPlayer::disconnect);
        // No SERVER_STOPPED event follows, unlike a server running with Fabric, which fires it
        // once shutdown ends.
        playerList.getPlayers().clear();
    }
}
