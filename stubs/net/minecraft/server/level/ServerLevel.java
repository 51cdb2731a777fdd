// Stand-in for Minecraft's ServerLevel: one dimension of a running server, holding its loaded chunks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final WorldBorder worldBorder = new WorldBorder();
    private final int minY;
    private final int height;
    private BiomeResolver biomes;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator,
                       ChunkGeneratorStructureState state) {
        super(dimension);
        this.server = server;
        this.minY = generator.getMinY();
        this.height = generator.getGenDepth();
        this.chunkSource = new ServerChunkCache(this, generator, state);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public long getSeed() {
        return chunkSource.getGeneratorState().seed();
    }

    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    /** The biome at the position's quart, resolved from the generator's climate. */
    @Override
    public synchronized Holder<Biome> getBiome(BlockPos pos) {
        if (biomes == null) {
            biomes = chunkSource.getGenerator().getBiomeSource().createResolver(chunkSource.getGeneratorState().randomState()
                    .createClimateSampler(SamplerContext.builder().build()));
        }
        return biomes.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    /** Sets the world's spawn point. */
    public void setRespawnData(LevelData.RespawnData data) {
        ((ServerLevelData) server.getWorldData()).setSpawn(data);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Sets the block and reports the change to the chunk cache; false when nothing changed. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        BlockState old = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        if (old == state) {
            return false;
        }
        chunkSource.blockChanged(pos);
        return true;
    }

    /**
     * Whether the box overlaps no block's shape. Only loaded chunks are read: a box reaching into an unloaded
     * chunk cannot be cleared and counts as blocked. There are no other entities to collide with.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                LevelChunk chunk = chunkSource.getChunkNow(x >> 4, z >> 4);
                if (chunk == null) {
                    return false;
                }
                for (int y = Mth.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (chunk.getBlockState(pos).getShape(this, pos).intersects(x, y, z, box)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Unloads a chunk; the level keeps it in memory, so loading it again gives the same blocks. */
    public void unload(LevelChunk chunk) {
        chunkSource.drop(chunk);
    }
}
