package net.syralia.roadweaver.util;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.StructureConnection;

public final class PlanningUtils {
    private PlanningUtils() {
    }

    /**
     * True when both connections join the same two positions, in either direction.
     */
    public static boolean sameEdge(StructureConnection a, StructureConnection b) {
        return a.from().equals(b.from()) && a.to().equals(b.to())
                || a.from().equals(b.to()) && a.to().equals(b.from());
    }

    /**
     * x in the high 32 bits and z in the low 32 bits; y is ignored.
     */
    public static long pos2dKey(BlockPos pos) {
        return (long) pos.getX() << 32 | pos.getZ() & 0xFFFFFFFFL;
    }
}
