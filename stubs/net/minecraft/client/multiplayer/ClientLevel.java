// Stand-in for Minecraft's ClientLevel: the client's copy of one dimension, by its key and height range.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;

public class ClientLevel extends Level implements LevelHeightAccessor {
    private final int minY;
    private final int height;

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension);
        this.minY = minY;
        this.height = height;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
