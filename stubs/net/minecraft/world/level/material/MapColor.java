// Stand-in for Minecraft's MapColor: the colour a block shows on maps, as 0xRRGGBB.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    /**
     * Minecraft's MapColor also keeps an id, and some colours differ; its grass is 0x7FB238.
     */
    public static final MapColor GRASS = new MapColor(0x6FA040);
    public static final MapColor DIRT = new MapColor(0x8B6444);
    public static final MapColor SAND = new MapColor(0xE6D9A0);
    public static final MapColor STONE = new MapColor(0x747474);
    public static final MapColor OAK = new MapColor(0x9A7A4A);
    public static final MapColor SPRUCE = new MapColor(0x6E4E2E);
    public static final MapColor WATER = new MapColor(0x3C50E6);
    public static final MapColor LAVA = new MapColor(0xE0500F);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor PLANT = new MapColor(0x007C00);

    public final int col;

    private MapColor(int col) { this.col = col; }
}
