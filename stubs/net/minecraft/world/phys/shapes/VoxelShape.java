// Stand-in for Minecraft's VoxelShape: the solid part of a block, here one box inside the unit cube, or nothing.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    private VoxelShape(AABB box) { this.box = box; }

    /** A box given in sixteenths of a block, as block models are. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new AABB(minX / 16, minY / 16, minZ / 16, maxX / 16, maxY / 16, maxZ / 16));
    }

    /** Whether the shape, placed at a block's corner x, y, z, shares volume with the box. */
    public boolean intersects(int x, int y, int z, AABB other) { return box != null && box.move(x, y, z).intersects(other); }

    public boolean isFullBlock() { return BLOCK.box.equals(box); }

    public List<AABB> toAabbs() { return box == null ? List.of() : List.of(box); }
}
