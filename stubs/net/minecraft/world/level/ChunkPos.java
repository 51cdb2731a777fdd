// Stand-in for Minecraft's ChunkPos: a chunk's x and z, packable into one long.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static int getX(long packed) { return (int) packed; }

    public static int getZ(long packed) { return (int) (packed >>> 32); }

    public long pack() { return pack(x, z); }

    public long toLong() { return pack(x, z); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }
}
