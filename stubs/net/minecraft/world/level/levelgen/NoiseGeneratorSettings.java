// Stand-in for Minecraft's NoiseGeneratorSettings, with an overworld built here: continents, hills and 3D noise over y -64..320, sea level 63.
package net.minecraft.world.level.levelgen;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.ShiftNoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BlendDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.FindTopSurfaceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SplineFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Unlike Minecraft's record, which also holds a surface rule, spawn targets and flags for mob
 * generation, aquifers, ore veins and legacy random, this one carries only noise settings, default
 * blocks, a four-function router, an optional aquifer config and sea level.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, Optional<Aquifer.Config> aquifers, int seaLevel) {
    /**
     * The overworld graph built here is a small one, unlike Minecraft's overworld, whose router
     * also carries erosion, ridges, vegetation, vein and other density functions.
     */
    public static NoiseGeneratorSettings overworld() {
        DensityFunction zero = DensityFunctions.zero();
        Holder<NormalNoise.NoiseParameters> offsetNoise = noise("offset", -3, 1.0, 1.0, 1.0);
        DensityFunction shiftX = new CacheFunction(new ShiftNoiseFunction.ShiftA(offsetNoise));
        DensityFunction shiftZ = new CacheFunction(new ShiftNoiseFunction.ShiftB(offsetNoise));
        DensityFunction continents = holder("overworld/continents", new CacheFunction(new NoiseFunction(
                noise("continentalness", -9, 0.6, 0.6, 1.0, 0.8, 0.5, 0.3, 0.2), 0.25, 0.0, shiftX, zero, shiftZ)));
        DensityFunction hills = holder("overworld/hills", new CacheFunction(new NoiseFunction(
                noise("hills", -7, 1.0, 0.8, 0.4, 0.2), 0.25, 0.0, shiftX, zero, shiftZ)));
        DensityFunction temperature = new CacheFunction(new NoiseFunction(noise("temperature", -10, 1.0, 0.5, 0.5), 0.25, 0.0, shiftX, zero, shiftZ));
        // Ground height is 128 * (1 + offset): about 24 in deep ocean, 62 at the coast and 70 to 104 inland.
        CubicSpline<SplineFunction.Coordinate> shape = CubicSpline.multipoint(new SplineFunction.Coordinate(continents),
                new float[] {-1.0F, -0.45F, -0.2F, 0.05F, 0.6F}, new float[] {-0.8125F, -0.65F, -0.52F, -0.45F, -0.25F},
                new float[] {0.0F, 0.4F, 0.6F, 0.2F, 0.3F});
        DensityFunction land = clamp(add(continents, constant(0.3F)), 0.0F, 1.0F);
        DensityFunction offset = holder("overworld/offset", new CacheFunction(add(new SplineFunction(shape), mul(mul(hills, land), constant(0.08F)))));
        DensityFunction depth = holder("overworld/depth", add(DensityFunctions.yClampedGradient(-64, 320, 1.5F, -1.5F), offset));
        DensityFunction jaggedness = new CacheFunction(add(constant(0.15F), mul(clamp(hills, 0.0F, 1.0F), land)));
        DensityFunction sloped = add(mul(constant(4.0F), depth), mul(jaggedness, new BlendedNoise("overworld/terrain", 171.103, 85.5515, 80.0, 2.0)));
        DensityFunction slid = bin(BinaryFunction.Type.MAX, bin(BinaryFunction.Type.MIN, sloped,
                DensityFunctions.yClampedGradient(256, 320, 8.0F, -2.0F)), DensityFunctions.yClampedGradient(-64, -40, 2.0F, -1.0F));
        DensityFunction grid = new InterpolatedFunction(new BlendDensityFunction(slid), 4, 8);
        DensityFunction finalDensity = new UnaryFunction(UnaryFunction.Type.SQUEEZE, mul(constant(0.64F), grid));
        DensityFunction surface = new FindTopSurfaceFunction(mul(constant(4.0F), depth), constant(320.0F), -64, 8);
        Aquifer.Config aquifers = new Aquifer.Config(surface,
                new NoiseFunction(noise("aquifer_barrier", -3, 1.0), 1.0, 0.5),
                constant(-1.0F),
                new NoiseFunction(noise("aquifer_fluid_level_floodedness", -7, 1.0), 1.0, 0.67),
                new NoiseFunction(noise("aquifer_fluid_level_spread", -5, 1.0), 1.0, 0.7142857142857143),
                new NoiseFunction(noise("aquifer_lava", -1, 1.0), 1.0, 1.0));
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), new NoiseRouter(finalDensity, surface, continents, temperature),
                Optional.of(aquifers), 63);
    }

    private static Holder<NormalNoise.NoiseParameters> noise(String name, int firstOctave, double... amplitudes) {
        return RegistryAccess.BUILTIN.register(ResourceKey.create(Identifier.withDefaultNamespace("worldgen/noise"),
                Identifier.withDefaultNamespace(name)), new NormalNoise.NoiseParameters(firstOctave, amplitudes));
    }

    private static DensityFunction holder(String name, DensityFunction function) {
        return new DensityFunctions.HolderHolder(RegistryAccess.BUILTIN.register(ResourceKey.create(
                Identifier.withDefaultNamespace("worldgen/density_function"), Identifier.withDefaultNamespace(name)), function));
    }

    private static DensityFunction constant(float value) { return DensityFunctions.constant(value); }

    private static DensityFunction bin(BinaryFunction.Type type, DensityFunction a, DensityFunction b) { return new BinaryFunction(type, a, b); }

    private static DensityFunction add(DensityFunction a, DensityFunction b) { return bin(BinaryFunction.Type.ADD, a, b); }

    private static DensityFunction mul(DensityFunction a, DensityFunction b) { return bin(BinaryFunction.Type.MUL, a, b); }

    private static DensityFunction clamp(DensityFunction f, float min, float max) { return new ClampFunction(f, min, max); }
}
