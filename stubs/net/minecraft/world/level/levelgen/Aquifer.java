// Stand-in for Minecraft's Aquifer: decides the fluid or air in non-solid terrain, from a global fluid picker and local aquifer cells.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public interface Aquifer {
    /**
     * Minecraft's Aquifer also reports whether the fluid it returns needs a scheduled update; this
     * stub has no such query.
     */
    BlockState computeSubstance(int x, int y, int z, double density);

    static Aquifer createDisabled(FluidPicker picker) {
        return (x, y, z, density) -> density > 0.0 ? null : picker.computeFluid(x, y, z).at(y);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) { return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState(); }
    }

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record Config(DensityFunction surfaceLevel, DensityFunction barrierNoise, DensityFunction exclusion,
                  DensityFunction fluidLevelFloodednessNoise, DensityFunction fluidLevelSpreadNoise, DensityFunction lavaNoise) {
        public Aquifer create(DensitySamplerSet samplers, PositionalRandomFactory random, DensityVolume volume, FluidPicker picker) {
            return new NoiseBasedAquifer(this, samplers, random, volume, picker);
        }
    }

    class NoiseBasedAquifer implements Aquifer {
        private static final int DRY_LEVEL = -4096;
        private final DensitySampler.Bound surface, barrier, exclusion, floodedness, spread, lava;
        private final PositionalRandomFactory random;
        private final FluidPicker picker;
        private final int minGridX, minGridY, minGridZ, sizeX, sizeY, sizeZ;
        private final int skipSamplingAboveY;
        private final long[] aquiferLocationCache;
        private final Aquifer.FluidStatus[] aquiferCache;
        private long location;

        NoiseBasedAquifer(Config config, DensitySamplerSet samplers, PositionalRandomFactory random, DensityVolume volume, FluidPicker picker) {
            surface = samplers.get(config.surfaceLevel());
            barrier = samplers.get(config.barrierNoise());
            exclusion = samplers.get(config.exclusion());
            floodedness = samplers.get(config.fluidLevelFloodednessNoise());
            spread = samplers.get(config.fluidLevelSpreadNoise());
            lava = samplers.get(config.lavaNoise());
            this.random = random;
            this.picker = picker;
            minGridX = gridXZ(volume.minBlockX());
            minGridY = gridY(volume.minBlockY()) - 1;
            minGridZ = gridXZ(volume.minBlockZ());
            sizeX = gridXZ(volume.maxBlockX()) + 2 - minGridX;
            sizeY = gridY(volume.maxBlockY()) + 2 - minGridY;
            sizeZ = gridXZ(volume.maxBlockZ()) + 2 - minGridZ;
            aquiferLocationCache = new long[sizeX * sizeY * sizeZ];
            aquiferCache = new Aquifer.FluidStatus[aquiferLocationCache.length];
            float top = Float.NEGATIVE_INFINITY;
            for (int gz = minGridZ; gz < minGridZ + sizeZ; gz++) {
                for (int gx = minGridX; gx < minGridX + sizeX; gx++) top = Math.max(top, surface.sampleValue(gx * 16, 0, gz * 16));
            }
            int deepest = picker.computeFluid(0, Integer.MIN_VALUE, 0).fluidLevel();
            skipSamplingAboveY = (int) Math.max(Math.ceil(top) + 14.0, deepest + 21.0);
        }

        private static int gridXZ(int block) { return Math.floorDiv(block - 5, 16); }

        private static int gridY(int block) { return Math.floorDiv(block + 1, 12); }

        private int getIndex(int gx, int gy, int gz) { return ((gy - minGridY) * sizeZ + gz - minGridZ) * sizeX + gx - minGridX; }

        private FluidStatus computeFluid(int x, int y, int z) {
            FluidStatus global = picker.computeFluid(x, y, z);
            float level = surface.sampleValue(Math.floorDiv(x, 16) * 16, 0, Math.floorDiv(z, 16) * 16);
            if (y >= level - 8.0F) return global;
            float flood = floodedness.sampleValue(x, y, z);
            if (exclusion.sampleValue(x, y, z) > 0.0F || flood < -0.3F) return new FluidStatus(DRY_LEVEL, Blocks.AIR.defaultBlockState());
            if (flood > 0.4F) return global;
            int fluidLevel = (int) Math.min(Math.floor(level) - 8.0, y + Math.floor(spread.sampleValue(x, y, z) * 10.0F));
            BlockState fluid = global.fluidType().is(Blocks.LAVA) || y < -8 && lava.sampleValue(x, y, z) > 0.3F
                    ? Blocks.LAVA.defaultBlockState() : global.fluidType();
            return new FluidStatus(fluidLevel, fluid);
        }

        private FluidStatus status(int gx, int gy, int gz) {
            boolean inside = gx >= minGridX && gx < minGridX + sizeX && gy >= minGridY && gy < minGridY + sizeY
                    && gz >= minGridZ && gz < minGridZ + sizeZ;
            int index = inside ? getIndex(gx, gy, gz) : -1;
            if (index >= 0 && aquiferCache[index] != null) {
                location = aquiferLocationCache[index];
                return aquiferCache[index];
            }
            RandomSource source = random.at(gx, gy, gz);
            int x = gx * 16 + source.nextInt(10), y = gy * 12 + source.nextInt(9), z = gz * 16 + source.nextInt(10);
            location = BlockPos.asLong(x, y, z);
            FluidStatus status = computeFluid(x, y, z);
            if (index >= 0) {
                aquiferLocationCache[index] = location;
                aquiferCache[index] = status;
            }
            return status;
        }

        @Override
        public BlockState computeSubstance(int x, int y, int z, double density) {
            if (density > 0.0) return null;
            BlockState global = picker.computeFluid(x, y, z).at(y);
            if (global.is(Blocks.LAVA) || y > skipSamplingAboveY) return global;
            int gx = gridXZ(x), gy = gridY(y), gz = gridXZ(z);
            FluidStatus first = null, nearest = null, second = null;
            boolean uniform = true;
            long highest = Long.MIN_VALUE, d1 = Long.MAX_VALUE, d2 = Long.MAX_VALUE;
            for (int cy = gy - 1; cy <= gy + 1; cy++) {
                for (int cz = gz; cz <= gz + 1; cz++) {
                    for (int cx = gx; cx <= gx + 1; cx++) {
                        FluidStatus status = status(cx, cy, cz);
                        if (first == null) first = status;
                        uniform &= first.equals(status);
                        highest = Math.max(highest, status.fluidLevel());
                        long dx = BlockPos.getX(location) - x, dy = BlockPos.getY(location) - y, dz = BlockPos.getZ(location) - z;
                        long distance = dx * dx + dy * dy + dz * dz;
                        if (distance < d1) {
                            d2 = d1;
                            second = nearest;
                            d1 = distance;
                            nearest = status;
                        } else if (distance < d2) {
                            d2 = distance;
                            second = status;
                        }
                    }
                }
            }
            if (uniform) return first.at(y);
            BlockState state = nearest.at(y);
            boolean wet = !state.isAir() || !second.at(y).isAir();
            // Minecraft weighs the three nearest aquifer centres and a pressure term against the
            // barrier noise; here only the two nearest are compared, and a gap under 4 blocks with
            // barrier noise above -0.3 makes a wall of the default block.
            if (wet && y < highest + 5 && !nearest.equals(second) && Math.sqrt(d2) - Math.sqrt(d1) < 4.0
                    && barrier.sampleValue(x, y, z) > -0.3F) {
                return null;
            }
            return state;
        }
    }
}
