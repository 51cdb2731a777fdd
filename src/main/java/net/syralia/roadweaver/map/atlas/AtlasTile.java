package net.syralia.roadweaver.map.atlas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One atlas tile: 64 × 64 terrain columns of {@code lod.step()} blocks plus a one-column apron
 * (66 × 66, cell -1..64 on each axis), the structure markers and road lines over it, and the
 * surface details of its 4 × 4 chunks at full resolution. The server writes it; the client reads
 * it back with {@link #read}.
 */
public final class AtlasTile {
    static final int SIDE = 66;
    private static final int COLUMNS = SIDE * SIDE;

    public final Key key;
    /** 0 empty, 1 grid or exact sample, 2 seed prediction, 3 explored surface or LOD. */
    public final byte[] source = new byte[COLUMNS];
    public final short[] surface = new short[COLUMNS];
    public final short[] ground = new short[COLUMNS];
    public final int[] color = new int[COLUMNS];
    /** Blocks per side of the sample each column came from. */
    public final short[] precision = new short[COLUMNS];
    public final List<Marker> markers = new ArrayList<>();
    public final List<Line> roads = new ArrayList<>();
    /** Chunk surfaces of FULL tiles, at {@code cx + cz * 4}. */
    public final SurfaceSnapshot[] details;
    /** Set when an explored chunk's surface is still to come, so the client asks again later. */
    public boolean awaitingSurface;

    public AtlasTile(Key key) {
        this.key = key;
        this.details = new SurfaceSnapshot[key.lod() == AtlasLod.FULL ? 16 : 0];
    }

    /** The column of cell (x, z), each from -1 to 64. */
    public static int index(int x, int z) {
        return (x + 1) + (z + 1) * SIDE;
    }

    /** The column holding the block, clamped to the apron. */
    public int columnAt(int blockX, int blockZ) {
        int step = key.lod().step();
        return index(Math.clamp(Math.floorDiv(blockX - key.minX(), step), -1, 64),
                Math.clamp(Math.floorDiv(blockZ - key.minZ(), step), -1, 64));
    }

    public void set(int column, int ground, int surface, int argb, int source, int step) {
        this.ground[column] = (short) ground;
        this.surface[column] = (short) surface;
        this.color[column] = argb;
        this.source[column] = (byte) source;
        this.precision[column] = (short) step;
    }

    /** Reads an int and rejects it outside 0..max. */
    public static int count(DataInputStream in, int max) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > max) throw new IOException("Count " + count + " outside 0.." + max);
        return count;
    }

    public void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < COLUMNS; i++) {
            out.writeByte(source[i]);
            if (source[i] == 0) continue;
            out.writeShort(ground[i]);
            out.writeShort(surface[i]);
            out.writeInt(color[i]);
            out.writeShort(precision[i]);
        }
        out.writeInt(markers.size());
        for (Marker marker : markers) {
            out.writeInt(marker.x());
            out.writeInt(marker.y());
            out.writeInt(marker.z());
            out.writeUTF(marker.name());
            out.writeUTF(marker.status());
        }
        out.writeInt(roads.size());
        for (Line line : roads) {
            for (int value : new int[] {line.x(), line.y(), line.z(), line.bx(), line.by(), line.bz(), line.width()}) out.writeInt(value);
            out.writeUTF(line.kind());
            out.writeFloat(line.distance());
            out.writeFloat(line.endDistance());
        }
        for (SurfaceSnapshot detail : details) {
            out.writeBoolean(detail != null);
            if (detail != null) detail.write(out);
        }
        out.writeBoolean(awaitingSurface);
    }

    /** The tile written by {@link #write}, refusing one that would decode to more than decodedLimit bytes. */
    public static AtlasTile read(Key key, DataInputStream in, int decodedLimit) throws IOException {
        AtlasTile tile = new AtlasTile(key);
        ReadBudget budget = new ReadBudget(decodedLimit);
        budget.take(COLUMNS * 11L);
        for (int i = 0; i < COLUMNS; i++) {
            int source = in.readUnsignedByte();
            if (source > 3) throw new IOException("Invalid column source " + source);
            if (source != 0) tile.set(i, in.readShort(), in.readShort(), in.readInt(), source, in.readShort());
        }
        int markers = budget.count(in, 4096, 32);
        for (int i = 0; i < markers; i++) {
            tile.markers.add(new Marker(in.readInt(), in.readInt(), in.readInt(), budget.string(in), budget.string(in)));
        }
        int roads = budget.count(in, 16384, 48);
        for (int i = 0; i < roads; i++) {
            tile.roads.add(new Line(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    in.readInt(), budget.string(in), in.readFloat(), in.readFloat()));
        }
        for (int i = 0; i < tile.details.length; i++) {
            if (in.readBoolean()) tile.details[i] = SurfaceSnapshot.read(in, budget);
        }
        tile.awaitingSurface = in.readBoolean();
        return tile;
    }

    /** A tile's place: index x, z of tiles {@code lod.span()} blocks wide; overlay adds markers and roads. */
    public record Key(int x, int z, AtlasLod lod, boolean overlay) {
        public int minX() {
            return x * span();
        }

        public int minZ() {
            return z * span();
        }

        public int span() {
            return lod.span();
        }

        /** The terrain tile at another level that holds this one's corner; overlays have no levels of their own. */
        public Key atLod(AtlasLod level) {
            return new Key(Math.floorDiv(minX(), level.span()), Math.floorDiv(minZ(), level.span()), level, false);
        }
    }

    /** A road run from (x, y, z) to (bx, by, bz), with its distances along the road at both ends. */
    public record Line(int x, int y, int z, int bx, int by, int bz, int width, String kind, float distance,
                       float endDistance) {
    }

    /** A structure marker; status is "manual" or "predicted". */
    public record Marker(int x, int y, int z, String name, String status) {
        public static boolean showsIcon(String structureId) {
            return structureId != null && !structureId.isBlank();
        }
    }

    /** Bounds what a decode may allocate, so a hostile or broken tile cannot exhaust memory. */
    public static final class ReadBudget {
        private long remaining;

        public ReadBudget(long limit) {
            this.remaining = limit;
        }

        public void take(long bytes) throws IOException {
            if (bytes < 0 || bytes > remaining) throw new IOException("Atlas tile exceeds its decode limit");
            remaining -= bytes;
        }

        public int count(DataInputStream in, int max, int bytesEach) throws IOException {
            int count = AtlasTile.count(in, max);
            take((long) count * bytesEach);
            return count;
        }

        public String string(DataInputStream in) throws IOException {
            String value = in.readUTF();
            take(40L + value.length() * 2L);
            return value;
        }
    }
}
