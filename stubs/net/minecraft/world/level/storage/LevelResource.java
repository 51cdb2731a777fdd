// Stand-in for Minecraft's LevelResource: a named location inside a world's save folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
