/*
 * Fills the floor, surface and water arrays of one square tile, indexed row × size + column, in
 * strips of ROWS rows. Each strip either comes from the column provider in one batch or is
 * computed block by block from the generator's base heights and base column. It checks for
 * interruption before each strip and each row, and reports progress after every strip through the
 * completed callback.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.Arrays;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.syralia.roadweaver.api.SeedTerrainExtensions;

/**
 * Fills one seed-accurate tile from vanilla base columns or an optional column provider.
 *
 * 用 vanilla 基础列或可选的列提供者填充种子精确高度图，并检查中断。
 */
final class NativeSeedColumns {

    private static final int ROWS = 16;
    private final ChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    private final SeedTerrainExtensions.ColumnProvider provider;

    NativeSeedColumns(ChunkGenerator generator, RandomState random, LevelHeightAccessor height,
                      SeedTerrainExtensions.ColumnProvider provider) {
        this.generator = generator;
        this.random = random;
        this.height = height;
        this.provider = provider;
    }

    /** 填满整个方阵，并检查中断。/ Fill the whole tile, checking for interruption. */
    void fill(int x, int z, int[] floors, int[] surfaces, boolean[] water, IntConsumer completed) {
        int size = PredictedTile.SIZE;
        // The batch buffer holds one strip; it stays null without a provider, and that null also
        // selects the generator path below.
        SeedTerrainExtensions.Column[] columns = this.provider == null
                ? null
                : new SeedTerrainExtensions.Column[size * ROWS];
        for (int row = 0; row < size; row += ROWS) {
        SeedTerrainPredictor.checkInterrupted();
    // The provider samples one strip of ROWS rows at a time.
            if (this.provider != null) {
                // Cleared before each batch so a column the provider leaves unset shows up as null
                // instead of reusing the previous strip's entry.
                Arrays.fill(columns, null);
                // The height accessor is cast to ServerLevel here, so the provider path needs one.
                this.provider.sample((ServerLevel) this.height, x, z + row, size, ROWS, columns);
            }

            for (int dz = 0; dz < ROWS; dz++) {
            SeedTerrainPredictor.checkInterrupted();
                for (int dx = 0; dx < size; dx++) {
                    int index = (row + dz) * size + dx;
                    if (columns != null) {
                        SeedTerrainExtensions.Column column = columns[dz * size + dx];
                        if (column == null) {
                            throw new IllegalStateException("Incomplete seed column batch");
                        }

                        floors[index] = column.ground();
                        surfaces[index] = column.surface();
                        water[index] = column.water();
                    } else {
                        int bx = x + dx;
                        int bz = z + row + dz;
                        floors[index] = this.generator.getBaseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG, this.height, this.random);
                        int surface = this.generator.getBaseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG, this.height, this.random);
                        surfaces[index] = surface;
                        // The water test reads the block just under the surface height; the guard
                        // keeps surface - 1 from falling below the world's minimum Y.
                        water[index] = surface > this.height.getMinY()
                                && this.generator.getBaseColumn(bx, bz, this.height, this.random).getBlock(surface - 1).getFluidState().is(FluidTags.WATER);
                    }
                }
            }

            // Reports the number of rows finished, for example 16 after the first strip and 32
            // after the second.
            completed.accept(row + ROWS);
        }
    }
}
