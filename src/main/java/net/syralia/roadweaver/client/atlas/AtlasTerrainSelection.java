/*
 * Decides which loaded terrain tile draws each 64-block cell of the current view and builds the
 * walls that close gaps where neighbouring cells come from different detail levels. update sizes a
 * flat owner grid to the view bounds, then runs select once per level: first the levels ordered
 * before the desired one, then from the last level back down to the desired one, so the desired
 * level gets the final say. A later slot takes a cell only when its coverage there includes
 * everything the current owner covers. Finally each slot's drawn bits are set for the cells it
 * owns; at, originX, originZ and seams all read the grid left by the latest update.
 */
package net.syralia.roadweaver.client.atlas;

import java.util.Arrays;
import java.util.Collection;

import net.minecraft.core.Direction;
import net.syralia.roadweaver.map.atlas.AtlasLod;
import net.syralia.roadweaver.map.atlas.AtlasTile;

final class AtlasTerrainSelection {
    private static final int SIZE = 64;
    private static final AtlasLod[] LEVELS = AtlasLod.values();
    private static final int MAX_SEAM_WORDS = 262144;
    private AtlasScene.Slot[] owners = new AtlasScene.Slot[0];
    private int left;
    private int top;
    private int width;
    private int height;
    private final AtlasMesh.Builder seams = new AtlasMesh.Builder();

    void update(AtlasViewport viewport, AtlasLod desired, Collection<AtlasScene.Slot> slots) {
        AtlasViewport.Bounds bounds = viewport.bounds(SIZE);
        left = bounds.left();
        top = bounds.top();
        width = bounds.right() - left + 1;
        height = bounds.bottom() - top + 1;
        int count = width * height;
        // The grid is only ever enlarged; when the old array is big enough it is wiped instead,
        // which also clears entries past the new count.
        if (owners.length < count) owners = new AtlasScene.Slot[count];
        else Arrays.fill(owners, null);
        // Every slot's drawn bits are cleared first, so a slot that wins no cell ends up drawing
        // nothing.
        for (AtlasScene.Slot slot : slots) slot.drawn.clear();

        for (int i = 0; i < desired.ordinal(); i++) select(LEVELS[i], slots);
        for (int i = LEVELS.length - 1; i >= desired.ordinal(); i--) select(LEVELS[i], slots);
        for (int i = 0; i < count; i++) {
            AtlasScene.Slot slot = owners[i];
            // A flat index converts back to a cell as column i % width and row i / width, offset
            // by left and top.
            if (slot != null) slot.drawn.set(section(slot, left + i % width, top + i / width));
        }
    }

    private void select(AtlasLod level, Collection<AtlasScene.Slot> slots) {
        int step = level.step();
        for (AtlasScene.Slot slot : slots) {
            // Slots with no tile yet, overlay slots and slots of other levels take no part in this
            // pass.
            if (slot.tile == null || slot.key.overlay() || slot.key.lod() != level) continue;
            // A tile at key x covers step cells along each axis starting at x times step; for
            // example, key x 3 with step 4 covers cells 12 to 15, which are then clipped to the
            // view.
            int x0 = slot.key.x() * step;
            int z0 = slot.key.z() * step;
            int maxX = Math.min(left + width, x0 + step);
            int maxZ = Math.min(top + height, z0 + step);
            for (int z = Math.max(top, z0); z < maxZ; z++) {
                for (int x = Math.max(left, x0); x < maxX; x++) {
                    // Coverage is stored per cell in row-major order within the tile, and zero
                    // means the tile has no data for that cell.
                    int coverage = slot.coverage[(z - z0) * step + x - x0];
                    if (coverage == 0) continue;
                    int index = (z - top) * width + x - left;
                    AtlasScene.Slot previous = owners[index];
                    // A covering slot of this pass also replaces an owner from an earlier pass, or
                    // an earlier slot of the same level.
                    if (previous == null || covers(coverage, previous.coverage[section(previous, x, z)])) {
                        owners[index] = slot;
                    }
                }
            }
        }
    }

    private static boolean covers(int available, int required) {
        // True when every bit set in required is also set in available; for example, 0b0111 covers
        // 0b0011 but not 0b1000.
        return (available & required) == required;
    }

    private static int section(AtlasScene.Slot slot, int x, int z) {
        int step = slot.key.lod().step();
        // Gives the cell's position in the slot's coverage array; with step 4 and key (3, 1), cell
        // (13, 6) maps to (6 - 4) * 4 + 13 - 12, which is 9.
        return (z - slot.key.z() * step) * step + x - slot.key.x() * step;
    }

    AtlasTile at(int blockX, int blockZ) {
        // floorDiv keeps negative blocks in the right cell, so block -1 falls in cell -1, not cell
        // 0.
        int x = Math.floorDiv(blockX, SIZE) - left;
        int z = Math.floorDiv(blockZ, SIZE) - top;
        if (x < 0 || x >= width || z < 0 || z >= height) return null;
        AtlasScene.Slot slot = owners[z * width + x];
        return slot == null ? null : slot.tile;
    }

    int originX() {
        return left * SIZE;
    }

    int originZ() {
        return top * SIZE;
    }

    AtlasMesh.Builder seams() {
        // Seam data is rebuilt from scratch on each call, and the same builder is returned each
        // time.
        seams.data.clear();
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                int i = z * width + x;
                AtlasScene.Slot here = owners[i];
                if (here == null) continue;
                // Each owned cell is compared only with its east and south neighbours, so every
                // shared edge is looked at once, at the edge's block coordinates.
                if (x + 1 < width) join(here, owners[i + 1], (left + x + 1) * SIZE, (top + z) * SIZE, true);
                if (z + 1 < height) join(here, owners[i + width], (left + x) * SIZE, (top + z + 1) * SIZE, false);
            }
        }
        return seams;
    }

    private void join(AtlasScene.Slot near, AtlasScene.Slot far, int x, int z, boolean crossesX) {
        // An empty neighbour or one of the same level needs no wall.
        if (far == null || near.key.lod() == far.key.lod()) return;
        int step = Math.min(near.key.lod().step(), far.key.lod().step());
        int originX = originX();
        int originZ = originZ();
        AtlasTile first = near.tile;
        AtlasTile second = far.tile;
        // The edge is walked in increments of the smaller of the two steps; generation stops for
        // every remaining edge once the builder holds more than MAX_SEAM_WORDS - 16 words.
        for (int offset = 0; offset < SIZE && seams.data.size() <= MAX_SEAM_WORDS - 16; offset += step) {
            int wx = crossesX ? x : x + offset;
            int wz = crossesX ? z + offset : z;
            // The near column is the one just before the edge on the crossing axis, while the far
            // column starts at the edge itself.
            int ax = crossesX ? wx - 1 : wx;
            int az = crossesX ? wz : wz - 1;
            int a = first.columnAt(ax, az);
            int b = second.columnAt(wx, wz);
            // A column whose source is zero is skipped, and no wall is made for it.
            if (first.source[a] == 0 || second.source[b] == 0) continue;
            int endX = crossesX ? wx : wx + step;
            int endZ = crossesX ? wz + step : wz;
            float a0 = AtlasHeightfield.edge(first, a, ax, az, wx, wz);
            float a1 = AtlasHeightfield.edge(first, a, ax, az, endX, endZ);
            float b0 = AtlasHeightfield.edge(second, b, wx, wz, wx, wz);
            float b1 = AtlasHeightfield.edge(second, b, wx, wz, endX, endZ);
            // If both sides meet at the same heights at both ends, the surfaces already join and
            // no wall is added.
            if (a0 == b0 && a1 == b1) continue;
            // The higher side gives the wall its colour, and the face points from the higher side
            // towards the lower one, so a higher near side across X faces EAST.
            boolean nearHigher = a0 + a1 > b0 + b1;
            AtlasTile tile = nearHigher ? first : second;
            int i = nearHigher ? a : b;
            int base = AtlasPalette.terrainTop(tile.color[i], tile.surface[i] > tile.ground[i]);
            Direction face = crossesX
                    ? nearHigher ? Direction.EAST : Direction.WEST
                    : nearHigher ? Direction.SOUTH : Direction.NORTH;
            int color = AtlasPalette.lit(AtlasPalette.terrainSide(base), face, 1.0);
            // Positions are made relative to originX and originZ, matching the grid origin that
            // the rest of the mesh uses.
            seams.connect(wx - originX, wz - originZ, step, !crossesX, a0, a1, b0, b1, color);
        }
    }
}
