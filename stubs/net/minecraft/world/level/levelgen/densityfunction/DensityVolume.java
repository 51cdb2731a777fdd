// Stand-in for Minecraft's DensityVolume: a regular block grid, indexed y fastest, then x, then z.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minBlockX, int minBlockY, int minBlockZ,
                            int stepBlockX, int stepBlockY, int stepBlockZ) {
    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minBlockX, int minBlockY, int minBlockZ) {
        this(sizeX, sizeY, sizeZ, minBlockX, minBlockY, minBlockZ, 1, 1, 1);
    }

    public int maxBlockX() { return minBlockX + (sizeX - 1) * stepBlockX; }

    public int maxBlockY() { return minBlockY + (sizeY - 1) * stepBlockY; }

    public int maxBlockZ() { return minBlockZ + (sizeZ - 1) * stepBlockZ; }

    public int size() { return Math.multiplyExact(Math.multiplyExact(sizeX, sizeY), sizeZ); }

    public int blockX(int index) { return minBlockX + index * stepBlockX; }

    public int blockY(int index) { return minBlockY + index * stepBlockY; }

    public int blockZ(int index) { return minBlockZ + index * stepBlockZ; }

    public int indexUnchecked(int x, int y, int z) { return (z * sizeX + x) * sizeY + y; }
}
