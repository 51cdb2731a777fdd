// Stand-in for Minecraft's DimensionType: the lowest Y any dimension may start at.
package net.minecraft.world.level.dimension;

public final class DimensionType {
    public static final int MIN_Y = -2032;

    private DimensionType() {}
}
