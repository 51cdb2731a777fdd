// Stand-in for Minecraft's ServerChunkCache: loads a level's chunks, generating them from its chunk generator, and keeps ticketed ones.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState generatorState;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    private final Map<Long, LevelChunk> saved = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private int generated;
    private int changedBlocks;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.generator = generator;
        this.generatorState = generatorState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /** Loads the chunk, from the unloaded ones kept in memory or by generating it. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) {
            return chunk;
        }
        chunk = saved.remove(key);
        boolean fresh = chunk == null;
        if (fresh) {
            chunk = generator.fillChunk(new ChunkPos(x, z), level, generatorState.randomState());
            generated++;
        }
        loaded.put(key, chunk);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, fresh);
        return chunk;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.pack(x, z));
    }

    /** Loads the chunks within the radius (a square) now and keeps them loaded until the ticket is removed. */
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius, level.getServer().getTickCount()));
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                getChunk(pos.x() + dx, pos.z() + dz);
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Removes one ticket of that type, place and radius, if there is one. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int i = 0; i < tickets.size(); i++) {
            Ticket ticket = tickets.get(i);
            if (ticket.type.equals(type) && ticket.pos.equals(pos) && ticket.radius == radius) {
                tickets.remove(i);
                return;
            }
        }
    }

    /** Whether a ticket keeps the chunk loaded; a ticket with a timeout lapses that many ticks after it was added. */
    public boolean hasTicket(ChunkPos pos) {
        int tick = level.getServer().getTickCount();
        tickets.removeIf(ticket -> ticket.type.timeout() > 0 && tick - ticket.added >= ticket.type.timeout());
        for (Ticket ticket : tickets) {
            if (Math.max(Math.abs(pos.x() - ticket.pos.x()), Math.abs(pos.z() - ticket.pos.z())) <= ticket.radius) {
                return true;
            }
        }
        return false;
    }

    public List<LevelChunk> loadedChunks() {
        return new ArrayList<>(loaded.values());
    }

    void drop(LevelChunk chunk) {
        long key = chunk.getPos().toLong();
        if (loaded.remove(key) != null) {
            saved.put(key, chunk);
        }
    }

    /** Called for every block a level changes. */
    public void blockChanged(BlockPos pos) {
        changedBlocks++;
    }

    public int generatedChunks() {
        return generated;
    }

    public int changedBlocks() {
        return changedBlocks;
    }

    private record Ticket(TicketType type, ChunkPos pos, int radius, int added) {
    }
}
