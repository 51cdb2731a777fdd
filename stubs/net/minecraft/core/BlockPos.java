// Stand-in for Minecraft's BlockPos: a block position, immutable except through its MutableBlockPos subclass.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;

public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    /** Stored as the list [x, y, z]. */
    public static final Codec<BlockPos> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockPos pos) {
            // Minecraft's codec goes through an int stream, so formats such as NBT get an int
            // array, where this stub writes a plain list of numbers.
            return DataResult.success(ops.createList(List.of(
                    ops.createNumeric(pos.x), ops.createNumeric(pos.y), ops.createNumeric(pos.z))));
        }

        @Override
        public <T> DataResult<BlockPos> parse(DynamicOps<T> ops, T input) {
            return ops.getList(input).flatMap(values -> {
                if (values.size() != 3) {
                    return DataResult.error(() -> "BlockPos needs 3 coordinates, got " + values.size());
                }
                int[] xyz = new int[3];
                for (int i = 0; i < 3; i++) {
                    DataResult<Number> n = ops.getNumberValue(values.get(i));
                    if (!n.isSuccess()) {
                        return DataResult.error(() -> n.errorMessage().orElseThrow());
                    }
                    xyz[i] = n.getOrThrow().intValue();
                }
                return DataResult.success(new BlockPos(xyz[0], xyz[1], xyz[2]));
            });
        }
    };

    private int x;
    private int y;
    private int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** Packs x and z in 26 bits each and y in 12 bits. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS)
                | ((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS
                | ((long) y & ((1L << Y_BITS) - 1));
    }

    public static int getX(long packed) {
        return (int) (packed >> (XZ_BITS + Y_BITS));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
    }

    public BlockPos above() { return new BlockPos(x, y + 1, z); }

    public BlockPos below() { return below(1); }

    public BlockPos below(int distance) { return new BlockPos(x, y - distance, z); }

    /**
     * A distance of zero still gives a new position here; Minecraft returns the same instance.
     */
    public BlockPos relative(Direction direction, int distance) {
        return new BlockPos(x + direction.getStepX() * distance, y + direction.getStepY() * distance, z + direction.getStepZ() * distance);
    }

    public BlockPos atY(int newY) { return new BlockPos(x, newY, z); }

    public long asLong() {
        return asLong(x, y, z);
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** A position that can be moved in place, to walk many blocks without allocating. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int x, int y, int z) {
            BlockPos self = this;
            self.x = x;
            self.y = y;
            self.z = z;
            return this;
        }
    }
}
