/*
 * Holds one 256×256 tile of predicted terrain columns: a ground height and a biome index per
 * column, and, for explicit tiles, a surface height and a one-bit wet flag per column. Coordinates
 * are wrapped into the tile by masking, so callers can pass world coordinates directly. save
 * writes a gzip stream with a header (format marker, fingerprint, tile coordinates) followed by
 * the arrays, then stores the bytes in one atomic write. load reads the same layout back and
 * rejects a header mismatch, out-of-range values and trailing bytes. Non-explicit tiles derive
 * surface and wetness from ground height and a sea level the caller supplies.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.syralia.roadweaver.util.FileStorageIO;

final class PredictedTile {
    /**
     * SIZE must stay a power of two, because index wraps coordinates by masking with SIZE - 1.
     */
    static final int SIZE = 256;
    static final int COLUMNS = SIZE * SIZE;

    /**
     * Format markers: MAGIC means only ground and biomes follow, and EXPLICIT_MAGIC means surface
     * heights and water bits follow as well.
     */
    private static final int MAGIC = 0x52575031;
    private static final int EXPLICIT_MAGIC = 0x52575032;
    private static final int BUFFER_SIZE = 8192;

    private final short[] ground = new short[COLUMNS];
    private final char[] biomes = new char[COLUMNS];
    private final short[] surfaces;
    /**
     * Packs eight columns per byte, with column i at bit i % 8 of byte i / 8, so 65536 columns
     * take 8192 bytes.
     */
    private final byte[] water;

    PredictedTile() {
        this(false);
    }

    PredictedTile(boolean explicit) {
        // The explicit flag alone decides whether the surface and water arrays exist; the
        // six-argument set and the explicit branches of save and load depend on them.
        surfaces = explicit ? new short[COLUMNS] : null;
        water = explicit ? new byte[COLUMNS / Byte.SIZE] : null;
    }

    static int index(int x, int z) {
        // Row-major, with z selecting the row; for example x = -1, z = 257 gives (257 & 255) * 256
        // + (-1 & 255) = 1 * 256 + 255 = 511.
        return (z & SIZE - 1) * SIZE + (x & SIZE - 1);
    }

    void set(int x, int z, int height, int biome) {
        // A value is accepted only if it survives the narrowing cast unchanged; for example height
        // 40000 casts to -25536 and is rejected.
        if (height != (short) height || biome != (char) biome) {
            throw new IllegalArgumentException("Unrepresentable prediction");
        }
        int index = index(x, z);
        ground[index] = (short) height;
        biomes[index] = (char) biome;
    }

    int ground(int x, int z) {
        return ground[index(x, z)];
    }

    /**
     * Only valid on tiles built with explicit = true; the surface is checked before the
     * four-argument set validates floor and biome.
     */
    void set(int x, int z, int floor, int surface, boolean wet, int biome) {
        if (surface != (short) surface || surface < floor) {
            throw new IllegalArgumentException("Unrepresentable surface height");
        }
        set(x, z, floor, biome);
        int index = index(x, z);
        surfaces[index] = (short) surface;
        // For example index 511 sets or clears bit 7 of byte 63.
        int mask = 1 << (index % Byte.SIZE);
        if (wet) {
            water[index / Byte.SIZE] |= mask;
        } else {
            water[index / Byte.SIZE] &= ~mask;
        }
    }

    int surface(int x, int z, int sea, boolean hasFluid) {
        int index = index(x, z);
        // Without explicit data and with fluid, ground 50 and sea 63 give 63, while ground 70
        // gives 70.
        return surfaces != null ? surfaces[index] : hasFluid ? Math.max(sea, ground[index]) : ground[index];
    }

    boolean wet(int x, int z, int sea, boolean hasFluid) {
        int index = index(x, z);
        // Without explicit data, a column is wet only when fluid is present and ground lies
        // strictly below sea.
        return water != null ? (water[index / Byte.SIZE] & 1 << index % Byte.SIZE) != 0 : hasFluid && ground[index] < sea;
    }

    int biome(int x, int z) {
        return biomes[index(x, z)];
    }

    void save(Path path, String fingerprint, int tx, int tz) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One 131072-byte big-endian buffer is reused for each 65536-entry array; each fresh view
        // starts at position 0 and overwrites the previous contents.
        ByteBuffer buffer = ByteBuffer.allocate(COLUMNS * 2);
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes, BUFFER_SIZE))) {
            out.writeInt(surfaces == null ? MAGIC : EXPLICIT_MAGIC);
            out.writeUTF(fingerprint);
            out.writeInt(tx);
            out.writeInt(tz);
            buffer.asShortBuffer().put(ground);
            out.write(buffer.array());
            buffer.asCharBuffer().put(biomes);
            out.write(buffer.array());
            if (surfaces != null) {
                buffer.asShortBuffer().put(surfaces);
                out.write(buffer.array());
                out.write(water);
            }
        }
        // The file is built fully in memory and written only after the gzip stream is closed, so a
        // failed encode leaves the existing file untouched.
        FileStorageIO.writeBytesAtomic(path, bytes.toByteArray());
    }

    static PredictedTile load(Path path, String fingerprint, int tx, int tz, int biomeCount)
            throws IOException {
        try (InputStream file = Files.newInputStream(path);
                DataInputStream in = new DataInputStream(new BufferedInputStream(
                        new GZIPInputStream(file, BUFFER_SIZE), BUFFER_SIZE))) {
            int magic = in.readInt();
            // The checks run in the same order save writes the fields, and short-circuiting stops
            // reading at the first mismatch.
            if ((magic != MAGIC && magic != EXPLICIT_MAGIC) || !in.readUTF().equals(fingerprint)
                    || in.readInt() != tx || in.readInt() != tz) {
                throw new IOException("Prediction tile belongs to a different region or generator");
            }
            PredictedTile tile = new PredictedTile(magic == EXPLICIT_MAGIC);
            ByteBuffer buffer = ByteBuffer.allocate(COLUMNS * 2);
            in.readFully(buffer.array());
            buffer.asShortBuffer().get(tile.ground);
            in.readFully(buffer.array());
            buffer.asCharBuffer().get(tile.biomes);
            if (tile.surfaces != null) {
                in.readFully(buffer.array());
                buffer.asShortBuffer().get(tile.surfaces);
                in.readFully(tile.water);
                for (int i = 0; i < COLUMNS; i++) {
                    // Enforces on disk the same surface-not-below-floor rule that set enforces.
                    if (tile.surfaces[i] < tile.ground[i]) {
                        throw new IOException("Prediction surface below ground");
                    }
                }
            }
            for (char biome : tile.biomes) {
                if (biome >= biomeCount) {
                    throw new IOException("Unknown biome index");
                }
            }
            // Any byte after the expected arrays means a different layout, so the whole tile is
            // rejected.
            if (in.read() != -1) {
                throw new IOException("Trailing prediction data");
            }
            return tile;
        }
    }
}
