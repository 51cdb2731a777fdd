// Stand-in for Minecraft's WorldBorder: the square a level's players stay inside, centred on 0,0.
package net.minecraft.world.level.border;

public class WorldBorder {
    private final double centerX = 0;
    private final double centerZ = 0;
    private final double size = 59_999_968;

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2;
        return x >= centerX - half && x < centerX + half && z >= centerZ - half && z < centerZ + half;
    }
}
