// Stand-in for Minecraft's NoiseBasedChunkGenerator: blocks come from the final density, fluids from the aquifer.
package net.minecraft.world.level.levelgen;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        Aquifer.FluidPicker picker = createFluidPicker(settings.value());
        this.globalFluidPicker = () -> picker;
    }

    public static NoiseBasedChunkGenerator overworld() {
        ResourceKey<NoiseGeneratorSettings> key = ResourceKey.create(Identifier.withDefaultNamespace("worldgen/noise_settings"),
                Identifier.withDefaultNamespace("overworld"));
        Holder<Structure> village = RegistryAccess.BUILTIN.register(ResourceKey.create(Identifier.withDefaultNamespace("worldgen/structure"),
                Identifier.withDefaultNamespace("village")), new Structure());
        RegistryAccess.BUILTIN.register(ResourceKey.create(Identifier.withDefaultNamespace("worldgen/structure_set"),
                Identifier.withDefaultNamespace("villages")), new StructureSet(village, new RandomSpreadStructurePlacement(24, 8, 10387312)));
        PlacedFeature.bootstrapOverworld();
        return new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworld(), new Holder.Reference<>(key, NoiseGeneratorSettings.overworld()));
    }

    private static Aquifer.FluidPicker createFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
        int lavaBelow = Math.min(-54, settings.seaLevel());
        return (x, y, z) -> y < lavaBelow ? lava : sea;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    @Override
    public int getSeaLevel() { return settings.value().seaLevel(); }

    @Override
    public int getMinY() { return settings.value().noiseSettings().minY(); }

    @Override
    public int getGenDepth() { return settings.value().noiseSettings().height(); }

    @Override
    public Optional<Identifier> getTypeNameForDataFixer() { return Optional.of(Identifier.withDefaultNamespace("noise")); }

    private int generate(int minX, int minZ, int width, int depth, LevelHeightAccessor level, RandomState random, BlockState[] states) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings bounds = s.noiseSettings().clampToHeightAccessor(level);
        DensityVolume volume = new DensityVolume(width, bounds.height(), depth, minX, bounds.minY(), minZ);
        // Blending with older neighbouring chunks is always off, since Blender.empty() is passed;
        // Minecraft blends from the surrounding region.
        try (NoiseChunk chunk = new NoiseChunk(random, level, s, globalFluidPicker.get(), Blender.empty(), volume);
             ScopedDensityBuffer density = chunk.cachingSamplers().get(s.noiseRouter().finalDensity()).sampleVolume(volume)) {
            Aquifer aquifer = chunk.aquifer();
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < bounds.height(); y++) {
                        int i = volume.indexUnchecked(x, y, z);
                        BlockState state = aquifer.computeSubstance(minX + x, bounds.minY() + y, minZ + z, density.get(i));
                        states[(z * width + x) * bounds.height() + y] = state == null ? s.defaultBlock() : state;
                    }
                }
            }
        }
        return bounds.minY();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        BaseColumn column = getBaseColumn(x, z, level, random);
        for (int i = column.column().length - 1; i >= 0; i--) {
            if (type.isOpaque().test(column.column()[i])) return column.minY() + i + 1;
        }
        return level.getMinY();
    }

    @Override
    public BaseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] states = new BlockState[settings.value().noiseSettings().clampToHeightAccessor(level).height()];
        return new BaseColumn(generate(x, z, 1, 1, level, random, states), states);
    }

    @Override
    public LevelChunk fillChunk(ChunkPos pos, LevelHeightAccessor level, RandomState random) {
        int height = settings.value().noiseSettings().clampToHeightAccessor(level).height();
        BlockState[] states = new BlockState[256 * height];
        int minY = generate(pos.getMinBlockX(), pos.getMinBlockZ(), 16, 16, level, random, states);
        LevelChunk chunk = new LevelChunk(pos, level);
        BlockState stone = settings.value().defaultBlock();
        for (int column = 0; column < 256; column++) {
            int x = pos.getMinBlockX() + (column & 15), z = pos.getMinBlockZ() + (column >> 4), run = -1;
            BlockState cover = Blocks.AIR.defaultBlockState();
            for (int y = height - 1; y >= 0; y--) {
                BlockState state = states[column * height + y];
                // The top four blocks of every stone run, cave floors included, are resurfaced at
                // a fixed depth; in Minecraft the surface depth varies with noise.
                if (state == stone) {
                    if (++run < 4) state = surface(run, minY + y, cover);
                } else {
                    run = -1;
                    cover = state;
                }
                if (!state.isAir()) chunk.setBlockState(x, minY + y, z, state);
            }
        }
        return chunk;
    }

    /**
     * Minecraft takes surface blocks from the settings' surface rules, which depend on biome and
     * noise; here only fluid cover and sea level decide: under fluid, gravel more than 12 below
     * sea level and sand otherwise, then sand below sea level plus 2, else grass on the first
     * block and dirt beneath.
     */
    private BlockState surface(int run, int y, BlockState cover) {
        int sea = getSeaLevel();
        if (!cover.getFluidState().isEmpty()) return (y < sea - 12 ? Blocks.GRAVEL : Blocks.SAND).defaultBlockState();
        if (y < sea + 2) return Blocks.SAND.defaultBlockState();
        return (run == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
    }
}
