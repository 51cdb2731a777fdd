package net.syralia.roadweaver.terrain.coarse;

import net.minecraft.resources.Identifier;

/** A coarse tile: tileSizeChunks chunks square at tile index x, z, one sample every step blocks, in a storage format. */
public record CoarseTerrainTileKey(Identifier dimension, int tileX, int tileZ, int tileSizeChunks, int step, int format) {
    int minX() {
        return tileX * tileSizeChunks * 16;
    }

    int minZ() {
        return tileZ * tileSizeChunks * 16;
    }

    /** Samples per side. */
    int samples() {
        return tileSizeChunks * 16 / step;
    }
}
