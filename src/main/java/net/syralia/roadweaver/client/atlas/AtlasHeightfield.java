/*
 * Turns a tile's per-column ground heights into a continuous surface and intersects rays with it.
 * Columns form a grid 66 wide, where index 0 lies one step before the tile's minimum. corner
 * averages the columns around a grid corner, and height interpolates a cell from its four corners
 * over two triangles split along u + v = 1. edge and intersect map world positions to those cell
 * coordinates. Tiles stepping less than AtlasLod.EIGHT stay flat per column.
 */
package net.syralia.roadweaver.client.atlas;

import net.syralia.roadweaver.map.atlas.AtlasLod;
import net.syralia.roadweaver.map.atlas.AtlasTile;

final class AtlasHeightfield {

    static boolean smooth(AtlasTile tile) {
        return tile.key.lod().step() >= AtlasLod.EIGHT.step();
    }

    /**
     * Averages ground over the columns sharing a corner (corner, corner − 1 and the two lying 66
     * earlier), skipping those with source 0. The result is capped one below the lowest surface
     * above its ground; grounds 64 and 66 give 65, but a surface of 65 over ground 64 caps it at
     * 64. With no usable column the result is 0.
     */
    static float corner(AtlasTile tile, int corner) {
        int sum = 0;
        int count = 0;
        int ceiling = Integer.MAX_VALUE;
        for (int index = corner - 66; index <= corner; index += 66) {
            for (int column = index - 1; column <= index; column++) {
                if (tile.source[column] == 0) {
                    continue;
                }
                final int ground = tile.ground[column];
                sum += ground;
                count++;
                if (tile.surface[column] > ground) {
                    ceiling = Math.min(ceiling, tile.surface[column] - 1);
                }
            }
        }
        return count == 0 ? 0.0F : Math.min((float) sum / count, ceiling);
    }

    /**
     * u and v run 0 to 1 across the cell. u + v ≤ 1 blends corners column, column + 1 and column +
     * 66, otherwise column + 1, column + 66 and column + 67. At u = v = 0.25 the result is half
     * the first corner plus a quarter of each other.
     */
    static double height(AtlasTile tile, int column, double u, double v) {
        final float ne = corner(tile, column + 1);
        final float sw = corner(tile, column + 66);
        if (u + v <= 1.0D) {
            return corner(tile, column) * (1.0D - u - v) + ne * u + sw * v;
        }
        final float se = corner(tile, column + 66 + 1);
        return ne * (1.0D - v) + sw * (1.0D - u) + se * (u + v - 1.0D);
    }

    static float edge(AtlasTile tile, int column, int minX, int minZ, int x, int z) {
        if (!smooth(tile)) {
            return tile.ground[column];
        }
        final int step = tile.key.lod().step();
        // Measures x from the step-aligned cell start below minX: with step 8 and minX −3,
        // floorMod gives 5, so x = −3 yields u = 5/8.
        final double u = (double) (x - minX + Math.floorMod(minX, step)) / step;
        final double v = (double) (z - minZ + Math.floorMod(minZ, step)) / step;
        return (float) height(tile, column, u, v);
    }

    /**
     * Returns the ray parameter t at which the ray height eye − t first meets the cell surface. It
     * returns near if the ray already starts at or below the surface, and infinity if it stays
     * above up to far.
     */
    static double intersect(AtlasTile tile, int column, double ox, double oz,
                            double dx, double dz, int eye, double near, double far) {
        final int step = tile.key.lod().step();
        final int minX = tile.key.minX() + (column % 66 - 1) * step;
        final int minZ = tile.key.minZ() + (column / 66 - 1) * step;
        final double localX = (ox - minX) / step;
        final double localZ = (oz - minZ) / step;
        final double slopeX = dx / step;
        final double slopeZ = dz / step;
        double start = near;
        double gap = eye - start - height(tile, column,
                localX + slopeX * start, localZ + slopeZ * start);
        if (gap <= 0.0D) {
            return near;
        }
        // Split the segment where the ray crosses the cell's triangle diagonal (u + v = 1).
        final double seam = (1.0D - localX - localZ) / (slopeX + slopeZ);
        // Each triangle is planar, so the gap is linear on each side of the diagonal and
        // interpolation finds the crossing exactly. A zero slope sum makes seam infinite or NaN,
        // which fails this test and keeps the segment whole.
        if (seam > start && seam < far) {
            final double diagonal = eye - seam - height(tile, column,
                    localX + slopeX * seam, localZ + slopeZ * seam);
            if (diagonal <= 0.0D) {
                return start + (seam - start) * gap / (gap - diagonal);
            }
            start = seam;
            gap = diagonal;
        }
        final double farGap = eye - far - height(tile, column,
                localX + slopeX * far, localZ + slopeZ * far);
        return farGap <= 0.0D
                ? start + (far - start) * gap / (gap - farGap) : Double.POSITIVE_INFINITY;
    }

    private AtlasHeightfield() {
    }
}
