/*
 * Captures a chunk's surface for a map atlas: capture floods open space down from the top of each
 * column through copied sections, marks block faces that touch that space, and records column
 * heights, map colors and the exposed voxels with a palette of serialized block states. The
 * exterior bitsets record where that open space reaches each chunk side. visible uses them,
 * through opensTo and along, to drop edge faces that a neighbouring snapshot or the tile's column
 * data shows to be closed. writeStored/readStored carry this boundary data along with columns and
 * geometry, while write/read carry only columns and geometry.
 */
package net.syralia.roadweaver.map.atlas;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class SurfaceSnapshot {

    /**
     * One past the Y of the highest non-air block per column, indexed z * 16 + x; a column with no
     * blocks gets minY, e.g. minY -64 with the highest block at index 70 gives 7.
     */
    public final short[] top = new short[256];

    /**
     * Like top, but for the highest non-air block whose fluid state is empty, so blocks holding
     * fluid are passed over.
     */
    public final short[] floor = new short[256];

    /**
     * Opaque ARGB map color of the highest non-air block, with alpha forced to 0xFF; stays 0 for a
     * column with no blocks.
     */
    public final int[] colors = new int[256];

    /**
     * Serialized block states; materials index into it, and each state is added once, in
     * first-seen order.
     */
    public final List<String> palette = new ArrayList<>();

    /**
     * Each entry is (cell << 6) | face mask, where cell is y * 256 + z * 16 + x relative to minY
     * and the six mask bits follow Direction ordinals; e.g. x 3, z 5, y 10 with only UP gives 2643
     * << 6 | 2 = 169154.
     */
    public int[] voxels = new int[0];

    /**
     * Palette index for the voxel at the same position in voxels.
     */
    public int[] materials = new int[0];

    /**
     * Lowest block Y of the captured chunk; packed voxel heights are relative to it.
     */
    public int minY;

    /**
     * Per horizontal side, indexed by {@link Direction#get2DDataValue}, one bit per
     * (y, position along the edge) cell where space reachable from above meets the
     * chunk edge without a full block.
     */
    private BitSet[] exterior;

    /**
     * Captured height in blocks, sections times 16; stays 0 in copies made by visible and in
     * snapshots read without boundary data.
     */
    private int height;

    /**
     * Copied chunk sections, so a snapshot can be built independently of the live chunk.
     */
    record Input(int minY, LevelChunkSection[] sections) {

        /**
         * Sections holding only air are left null, which state and capture treat as air.
         */
        static Input copy(LevelChunk chunk) {
            LevelChunkSection[] source = chunk.getSections();
            LevelChunkSection[] copy = new LevelChunkSection[source.length];
            for (int i = 0; i < source.length; i++) {
                if (!source[i].hasOnlyAir()) {
                    copy[i] = source[i].copy();
                }
            }
            return new Input(chunk.getMinY(), copy);
        }

        BlockState state(int pos) {
            LevelChunkSection section = sections[pos >>> 12];
            // pos >>> 12 picks the 4096-cell section; the lower bits give x, local y and z within
            // it.
            return section == null ? null : section.getBlockState(pos & 15, (pos >> 8) & 15, (pos >> 4) & 15);
        }
    }

    /**
     * Floods open space down from the top of each column to find exposed faces, then
     * records column heights, map colors and the visible voxels with their palette.
     */
    static SurfaceSnapshot capture(Input input) {
        SurfaceSnapshot result = new SurfaceSnapshot();
        result.minY = input.minY;
        int height = input.sections.length * 16;
        result.height = height;
        result.exterior = new BitSet[4];
        for (int i = 0; i < result.exterior.length; i++) {
            result.exterior[i] = new BitSet(height * 16);
        }
        // Every cell gets the flat index y * 256 + z * 16 + x, which sizes the work arrays; queue
        // can hold all cells because a cell is marked not passable as it is enqueued.
        int end = height * 256;
        boolean[] passable = new boolean[end];
        byte[] faces = new byte[end];
        int[] queue = new int[end];
        int tail = 0;

        // Top-down scan per column: open cells with no gap up to the top seed the flood, while the
        // first non-air and first fluid-free blocks set colors, top and floor.
        for (int col = 0; col < 256; col++) {
            int ceiling = height;
            int ground = -1;
            int first = -1;
            for (int y = height - 1; y >= 0; y--) {
                int p = y * 256 + col;
                BlockState state = input.state(p);
                boolean air = state == null || state.isAir();
                // Blocks that are not solid-render let the flood pass even though they are not
                // air.
                boolean open = air || !state.isSolidRender();
                passable[p] = open;
                if (open && ceiling == y + 1) {
                    // Clearing passable on the seed keeps the flood from queuing it a second time.
                    queue[tail++] = p; passable[p] = false; ceiling = y;
                }
                if (!air && first == -1) {
                    first = y; result.colors[col] = 0xFF000000 | state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
                }
                if (!air && state.getFluidState().isEmpty() && ground == -1) {
                    ground = y;
                }
            }
            result.top[col] = (short) (input.minY + first + 1);
            result.floor[col] = (short) (input.minY + ground + 1);
        }

        IdentityHashMap<BlockState, Boolean> fullShapes = new IdentityHashMap<>();
        // Breadth-first flood: the queue grows while it is read, so head reaches tail only when no
        // reachable open cell is left.
        for (int head = 0; head < tail; head++) {
            int p = queue[head]; int x = p & 15, z = (p >> 4) & 15, y = p >>> 8;
            BlockState state = input.state(p);
            for (Direction d : DIRECTIONS) {
                int nx = x + d.getStepX(), nz = z + d.getStepZ(), q = p + d.getStepY() * 256 + d.getStepZ() * 16 + d.getStepX();
                // A step leaving the 16x16 area counts as open unless this cell holds a full-cube
                // shape, cached per state; e.g. WEST at x 0, z 7, y index 20 sets bit 20 * 16 + 7
                // = 327.
                if ((nx | nz) < 0 || nx > 15 || nz > 15) {
                    if (state == null || state.isAir() || !fullShapes.computeIfAbsent(state,
                            s -> Block.isShapeFullBlock(s.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)))) {
                        result.exterior[d.get2DDataValue()].set(y * 16 + along(d, x, z));
                    }
                } else if (q >= 0 && q < end) {
                    BlockState adjacent = input.state(q);
                    // The neighbour's face toward the open cell shows only if it is a different
                    // state, so identical blocks touching expose no face.
                    if (adjacent != null && !adjacent.isAir() && state != adjacent) {
                        faces[q] |= 1 << d.getOpposite().ordinal();
                    }
                    if (passable[q]) {
                        passable[q] = false; queue[tail++] = q;
                    }
                }
            }
        }

        IntArrayList positions = new IntArrayList();
        IntArrayList indices = new IntArrayList();
        IdentityHashMap<BlockState, Integer> ids = new IdentityHashMap<>();
        // A non-air block keeps a voxel only if some face is exposed: a flooded face, the top of
        // its column, or any side on the chunk border, which visible may later remove.
        for (int p = 0; p < end; p++) {
            int col = p & 255;
            BlockState state = input.state(p);
            if (state == null || state.isAir()) continue;
            int y = (p >>> 8) + input.minY;
            int mask = faces[p];
            if (y + 1 == result.top[col]) mask |= 1 << Direction.UP.ordinal();
            if ((col & 15) == 0) mask |= 1 << Direction.WEST.ordinal();
            if ((col & 15) == 15) mask |= 1 << Direction.EAST.ordinal();
            if (col < 16) mask |= 1 << Direction.NORTH.ordinal();
            if (col >= 240) mask |= 1 << Direction.SOUTH.ordinal();
            if (mask == 0) continue;
            // Shifting by 6 leaves room for the six face bits; the decoding in visible relies on
            // this layout.
            positions.add((p << 6) | mask);
            indices.add(ids.computeIfAbsent(state, s -> { result.palette.add(BlockStateParser.serialize(s)); return result.palette.size() - 1; }));
        }
        result.voxels = positions.toIntArray();
        result.materials = indices.toIntArray();
        return result;
    }

    private static final Direction[] DIRECTIONS = Direction.values();

    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /**
     * Rough size estimate: a base of 3072, the same amount readStored takes from its budget, plus
     * 8 per voxel for its two ints, 72 per palette entry and 8 per block of height.
     */
    int cacheWeight() { return 3072 + voxels.length * 8 + palette.size() * 72 + height * 8; }

    /** Returns a copy without the chunk-edge faces that face closed neighbouring
     * columns, with the palette reduced to the materials still in use. */
    SurfaceSnapshot visible(AtlasTile tile, int offsetX, int offsetZ, SurfaceSnapshot[] neighbors) {
        IntArrayList positions = new IntArrayList();
        IntArrayList indices = new IntArrayList();
        // Only horizontal face bits pointing out of the chunk are checked; faces toward cells
        // inside the chunk stay as captured.
        for (int i = 0; i < voxels.length; i++) {
            int packed = voxels[i];
            int x = (packed >>> 6) & 15, z = (packed >>> 10) & 15, y = (packed >>> 14) + minY;
            for (Direction face : HORIZONTAL) {
                int bit = 1 << face.ordinal(), nx = x + face.getStepX(), nz = z + face.getStepZ();
                if ((packed & bit) != 0 && ((nx | nz) < 0 || nx > 15 || nz > 15)) {
                    if (!opensTo(tile, offsetX, offsetZ, nx, y, nz, face, neighbors)) {
                        packed &= ~bit;
                    }
                }
            }
            // A voxel left with no face bit is dropped together with its material entry.
            if ((packed & 63) != 0) {
                positions.add(packed); indices.add(materials[i]);
            }
        }
        // The copy gets no exterior data and height 0, so opensTo never uses it as a neighbour's
        // boundary source.
        SurfaceSnapshot view = new SurfaceSnapshot();
        view.minY = minY;
        System.arraycopy(top, 0, view.top, 0, 256);
        System.arraycopy(floor, 0, view.floor, 0, 256);
        System.arraycopy(colors, 0, view.colors, 0, 256);
        view.voxels = positions.toIntArray();
        view.materials = indices.toIntArray();
        // Renumbers palette entries in first-use order over the kept voxels so unused states drop
        // out; e.g. kept materials 4, 1, 4 become 0, 1, 0.
        int[] visibleIds = new int[palette.size()];
        Arrays.fill(visibleIds, -1);
        for (int i = 0; i < view.materials.length; i++) {
            int id = view.materials[i];
            if (visibleIds[id] == -1) {
                visibleIds[id] = view.palette.size(); view.palette.add(palette.get(id));
            }
            view.materials[i] = visibleIds[id];
        }
        return view;
    }

    private boolean opensTo(AtlasTile tile, int offsetX, int offsetZ, int nx, int y, int nz, Direction face,
            SurfaceSnapshot[] neighbors) {
        // A neighbour with exterior data decides from its facing side: open above its captured
        // height, closed below its minY, otherwise the bit at the matching (y, along) cell.
        SurfaceSnapshot neighbor = neighbors[face.get2DDataValue()];
        if (neighbor != null && neighbor.exterior != null) {
            int dy = y - neighbor.minY;
            return dy >= neighbor.height || dy >= 0 && neighbor.exterior[face.getOpposite().get2DDataValue()].get(dy * 16 + along(face, nx, nz));
        }
        // Without such a neighbour, the tile's data for the adjacent column decides.
        int column = AtlasTile.index(offsetX + nx, offsetZ + nz);
        // For source values 0 or 3 this snapshot's own floors are used; a snapshot lacking
        // exterior data keeps the face.
        if (tile.source[column] == 0 || tile.source[column] == 3) {
            if (exterior == null) return true;
            // x and z step back to the edge column inside this chunk and inward one step further,
            // e.g. WEST from x 0, z 7 gives nx -1, edge column 112 and inward 113.
            int x = nx - face.getStepX(), z = nz - face.getStepZ(), inward = x - face.getStepX() + (z - face.getStepZ()) * 16;
            // Without neighbour data, compare against the lower floor of the edge column and the one inside it.
            return y >= Math.min(floor[x + z * 16], floor[inward]) - 2;
        }
        // Other sources compare against the tile's stored ground height for that column.
        return y >= tile.ground[column];
    }

    /** Position along the edge for the outward face: north/south run along
     * x, west/east along z; shared by {@link #capture} and the neighbour lookup. */
    private static int along(Direction direction, int x, int z) {
        // E.g. a WEST face (axis X) at x -1, z 7 maps to position 7.
        return direction.getAxis() == Direction.Axis.X ? z : x;
    }

    /**
     * Fixed layout of 4 + 256 * 8 bytes: minY, then top, floor and color per column.
     */
    private void writeColumns(DataOutputStream out) throws IOException {
        out.writeInt(minY);
        for (int i = 0; i < 256; i++) {
            out.writeShort(top[i]); out.writeShort(floor[i]); out.writeInt(colors[i]);
        }
    }

    /**
     * Adds the height and the four exterior bitsets, each prefixed by its byte length, between
     * columns and geometry; readStored with boundary true reads the same order.
     */
    void writeStored(DataOutputStream out) throws IOException {
        writeColumns(out);
        out.writeInt(height);
        for (BitSet side : exterior) {
            byte[] data = side.toByteArray(); out.writeInt(data.length); out.write(data);
        }
        writeGeometry(out);
    }

    /**
     * Compact form without boundary data, read back by read.
     */
    void write(DataOutputStream out) throws IOException {
        writeColumns(out); writeGeometry(out);
    }

    /**
     * Palette comes first so material indices can be checked against its size on reading.
     */
    private void writeGeometry(DataOutputStream out) throws IOException {
        out.writeInt(palette.size());
        for (String name : palette) out.writeUTF(name);
        out.writeInt(voxels.length);
        for (int i = 0; i < voxels.length; i++) {
            out.writeInt(voxels[i]); out.writeInt(materials[i]);
        }
    }

    /**
     * Reads the form written by write: columns and geometry, no boundary data.
     */
    static SurfaceSnapshot read(DataInputStream in, AtlasTile.ReadBudget budget) throws IOException {
        return readStored(in, true, false, budget);
    }

    /**
     * Uses a budget of Long.MAX_VALUE when none is given.
     */
    static SurfaceSnapshot readStored(DataInputStream in, boolean detail, boolean boundary) throws IOException {
        return readStored(in, detail, boundary, new AtlasTile.ReadBudget(Long.MAX_VALUE));
    }

    private static SurfaceSnapshot readStored(DataInputStream in, boolean detail, boolean boundary,
            AtlasTile.ReadBudget budget) throws IOException {
        // Takes the fixed column cost from the budget before any data is read.
        budget.take(3072L);
        SurfaceSnapshot s = new SurfaceSnapshot(); s.minY = in.readInt();
        for (int i = 0; i < 256; i++) {
            s.top[i] = in.readShort(); s.floor[i] = in.readShort(); s.colors[i] = in.readInt();
        }
        if (boundary) {
            // Each bitset length passes height * 2, the byte size of height * 16 bits.
            s.height = AtlasTile.count(in, 4096);
            s.exterior = new BitSet[4];
            for (int i = 0; i < s.exterior.length; i++) {
                int length = AtlasTile.count(in, s.height * 2); byte[] data = new byte[length];
                in.readFully(data); s.exterior[i] = BitSet.valueOf(data);
            }
        }
        if (detail) {
            int size = budget.count(in, 65536, 16);
            for (int i = 0; i < size; i++) s.palette.add(budget.string(in));
            int n = budget.count(in, 1048576, 8); s.voxels = new int[n]; s.materials = new int[n];
            for (int i = 0; i < n; i++) {
                s.voxels[i] = in.readInt();
                s.materials[i] = in.readInt();
                // Rejects material indices outside the palette and negative packed voxels, so
                // palette lookups and the decoding in visible stay in range.
                if (s.materials[i] < 0 || s.materials[i] >= size || s.voxels[i] < 0)
                    throw new IOException("Invalid surface palette index");
            }
        }
        return s;
    }
}
