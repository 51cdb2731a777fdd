// Stand-in for Fabric Loader and the game in one process: starts the mod's entry points and runs a seeded world.
package net.fabricmc.loader.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.MixinLaunch;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Arguments: {@code --seed N} (default 0), {@code --ticks N} (default 20), {@code --dir PATH} (default run),
 * {@code --dedicated} (a dedicated server, without a client: the player joins it alone), {@code --op} (the player is an
 * operator), any number of {@code --move X,Z}: the player moves to the next one at each tick, and then any number of
 * {@code --client ACTION}, played in order by the client (see {@link HostClient}).
 */
public final class Host {
    private static final long TICK_NANOS = 50_000_000L;
    /** Each kind of entry point runs once a process, as Fabric Loader runs it. */
    private static boolean mainStarted, clientStarted;
    private static long nextTick;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        long seed = 0L;
        int ticks = 20;
        Path dir = Path.of("run");
        List<int[]> moves = new ArrayList<>();
        boolean dedicated = false;
        boolean op = false;
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("--dedicated") || args[i].equals("--op")) {
                dedicated |= args[i].equals("--dedicated");
                op |= args[i].equals("--op");
                i--;
                continue;
            }
            switch (args[i]) {
                case "--seed" -> seed = Long.parseLong(args[i + 1]);
                case "--ticks" -> ticks = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--move" -> {
                    String[] xz = args[i + 1].split(",");
                    moves.add(new int[]{Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim())});
                }
                case "--client" -> actions.add(args[i + 1]);
                case "--datagen" -> {
                    System.out.println(datagen(Path.of(args[i + 1])));
                    return;
                }
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (dedicated && !actions.isEmpty()) {
            System.out.println("--client: a dedicated server has no client to play the actions");
            return;
        }
        System.out.println(run(seed, ticks, dir, moves, dedicated, op, actions));
    }

    /** Sets the game folder, and creates and runs the entry points not run yet: the client's unless dedicated. */
    public static synchronized void initialize(Path dir, boolean dedicated) throws ReflectiveOperationException {
        FabricLoader.getInstance().setGameDir(dir);
        if (!mainStarted) for (Object main : entrypoints("main")) ((ModInitializer) main).onInitialize();
        mainStarted = true;
        if (dedicated || clientStarted) return;
        for (Object client : entrypoints("client")) ((ClientModInitializer) client).onInitializeClient();
        clientStarted = true;
    }

    /** As the game client does: the entry points of both sides. */
    public static void initialize(Path dir) throws ReflectiveOperationException {
        initialize(dir, false);
    }

    /** Runs one world from start to stop with the integrated client and returns the summary. */
    public static String run(long seed, int ticks, Path dir, List<int[]> moves) throws Exception {
        return run(seed, ticks, dir, moves, false, false, List.of());
    }

    /**
     * The client, its level and player, is connected before the player's join is announced; after the ticks, it plays
     * its actions and leaves before the server stops. A dedicated server has no client: the player joins it alone.
     */
    public static String run(long seed, int ticks, Path dir, List<int[]> moves, boolean dedicated, boolean op,
                             List<String> actions) throws Exception {
        initialize(dir, dedicated);

        MinecraftServer server = new MinecraftServer(dir.resolve("world"), seed, (ready, total) -> { });
        server.setDedicatedServer(dedicated);
        server.startServer();
        ServerLevel overworld = server.overworld();
        ServerPlayer player = server.joinPlayer("Player");
        if (op) player.setPermissionLevel(4);
        HostClient client = dedicated ? null : new HostClient(server, overworld, player);
        ServerPlayNetworking.connect(server, player);
        for (int tick = 0; tick < ticks; tick++) {
            if (tick < moves.size()) {
                int x = moves.get(tick)[0], z = moves.get(tick)[1];
                int y = overworld.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        overworld, overworld.getChunkSource().getGeneratorState().randomState());
                player.teleportTo(overworld, new BlockPos(x, y, z));
            }
            if (client != null) client.tick();
            else tickServer(server);
        }
        for (String action : actions) System.out.println(client.act(action));
        if (client != null) Minecraft.getInstance().disconnect();
        BlockPos at = player.blockPosition();
        int sent = player.connection.receivedChunks().size();
        server.stopServer();
        return "mixin configs " + MixinEnvironment.getCurrentEnvironment().getMixinConfigs()
                + " side " + MixinEnvironment.getCurrentEnvironment().getSide()
                + "\n" + String.format("world seed=%d spawn=%s ticks=%d chunks generated=%d sent=%d blocks changed=%d player at %d,%d,%d",
                seed, server.getWorldData().getRespawnData().pos().toShortString(), server.getTickCount(),
                overworld.getChunkSource().generatedChunks(), sent, overworld.getChunkSource().changedBlocks(),
                at.getX(), at.getY(), at.getZ());
    }

    /** One server tick, 20 a second as the game runs them. */
    static void tickServer(MinecraftServer server) {
        long wait = nextTick - System.nanoTime();
        if (wait > 0) LockSupport.parkNanos(wait);
        nextTick = System.nanoTime() + TICK_NANOS;
        server.tickServer();
    }

    /**
     * {@code --datagen DIR}, as Fabric's data-generation run: the built-in registries get the overworld's entries, the
     * fabric-datagen entry points add their providers to a generator writing into DIR, and the providers run. No world
     * starts. Returns the folder and the files written.
     */
    public static String datagen(Path dir) throws ReflectiveOperationException {
        NoiseBasedChunkGenerator.overworld();
        FabricDataGenerator generator = new FabricDataGenerator(dir, CompletableFuture.completedFuture(RegistryAccess.BUILTIN));
        for (Object entrypoint : entrypoints("fabric-datagen")) ((DataGeneratorEntrypoint) entrypoint).onInitializeDataGenerator(generator);
        StringBuilder line = new StringBuilder("datagen " + dir + ":");
        generator.run().forEach((provider, files) -> line.append(" ").append(provider).append(" wrote ").append(files.size())
                .append(" files ").append(files.stream().map(file -> dir.relativize(file).toString()).collect(Collectors.joining(", "))));
        return line.toString();
    }

    /** Creates the entry points of one kind named in every fabric.mod.json on the class path. */
    static List<Object> entrypoints(String kind) throws ReflectiveOperationException {
        List<Object> created = new ArrayList<>();
        for (JsonObject mod : MixinLaunch.mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                created.add(Class.forName(name.getAsString(), true, Host.class.getClassLoader())
                        .getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }
}
