/*
 * Packs each of a tile's road lines into ten 32-bit words, in the record layout the ROADS pipeline
 * declares. The words are start, end, a (width, distance, end distance) triple and a packed color.
 * An empty road list gives an empty array.
 */
package net.syralia.roadweaver.client.atlas;

import net.syralia.roadweaver.map.atlas.AtlasTile;

final class AtlasRoadMesh {
    static final int WORDS_PER_LINE = 10;

    static int[] build(AtlasTile tile) {
        int[] out = new int[tile.roads.size() * WORDS_PER_LINE];
        int n = 0, ox = tile.key.minX(), oz = tile.key.minZ();
        for (var line : tile.roads) {
            // X and z are stored relative to the tile's minimum corner so the floats stay small; y
            // is stored unchanged.
            out[n++] = Float.floatToRawIntBits(line.x() - ox);
            out[n++] = Float.floatToRawIntBits(line.y());
            out[n++] = Float.floatToRawIntBits(line.z() - oz);
            out[n++] = Float.floatToRawIntBits(line.bx() - ox);
            out[n++] = Float.floatToRawIntBits(line.by());
            out[n++] = Float.floatToRawIntBits(line.bz() - oz);
            boolean constructed = "road".equals(line.kind()) ||
                    "bridge".equals(line.kind());
            // The sign of the width marks the kind: positive for "road" and "bridge", negative for
            // every other kind.
            out[n++] = Float.floatToRawIntBits(
                    constructed ? line.width() : -line.width());
            out[n++] = Float.floatToRawIntBits(line.distance());
            out[n++] = Float.floatToRawIntBits(
                    line.endDistance());
            // Unlisted kinds fall back to the default color. For example, 0xFFD4B48B is stored as
            // 0xFF8BB4D4.
            int argb = switch (line.kind()) {
                case "road" -> 0xFFD4B48B;
                case "bridge" -> 0xFFFFCF85;
                case "tunnel" -> 0xFFAC9DBD;
                case "failed" -> 0xFFDA857D;
                case "generating" -> 0xFFD9BB6F;
                default -> 0xFFA6B9BD;
            };
            // Swap red and blue to get ABGR byte order
            out[n++] = (argb & ~0xFF00FF) | (argb & 0xFF) << 16 | argb >>> 16 & 0xFF;
        }
        return out;
    }

    private AtlasRoadMesh() {}
}
