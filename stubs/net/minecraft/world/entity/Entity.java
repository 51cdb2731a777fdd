// Stand-in for Minecraft's Entity: something in a level with a kind, a position, a facing and a fall distance.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

public abstract class Entity {
    private final EntityType type;
    private double x, y, z;
    private float yRot, xRot;
    private double fallDistance;
    private boolean removed;

    protected Entity(EntityType type, double x, double y, double z) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    protected void setPos(double x, double y, double z) {
        // Moving down adds to the fall, any other move ends it.
        fallDistance = y < this.y ? fallDistance + (this.y - y) : 0;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    protected void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return Mth.floor(x); }

    public int getBlockZ() { return Mth.floor(z); }

    public BlockPos blockPosition() { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void resetFallDistance() { fallDistance = 0; }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    /** Takes the entity out of its level for good. */
    protected void remove() { removed = true; }

    public boolean isRemoved() { return removed; }

    public boolean isAlive() { return !removed; }
}
