// Stand-in for Minecraft's DensitySampler: a compiled, seeded density function sampled at points or over volumes.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
    float sampleValue(SamplerContext context, int x, int y, int z);

    default void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
        for (int z = 0; z < volume.sizeZ(); z++) {
            for (int x = 0; x < volume.sizeX(); x++) {
                int bx = volume.blockX(x), bz = volume.blockZ(z), base = volume.indexUnchecked(x, 0, z);
                for (int y = 0; y < volume.sizeY(); y++) {
                    output.set(base + y, sampleValue(context, bx, volume.blockY(y), bz));
                }
            }
        }
    }

    default Bound bind(SamplerContext context) { return new Bound(this, context); }

    record Bound(DensitySampler sampler, SamplerContext context) {
        public float sampleValue(int x, int y, int z) { return sampler.sampleValue(context, x, y, z); }

        public void sampleVolume(DensityBuffer output, DensityVolume volume) { sampler.sampleVolume(context, output, volume); }

        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            ScopedDensityBuffer buffer = context.acquireBuffer(volume);
            try {
                sampler.sampleVolume(context, buffer, volume);
                return buffer;
            } catch (RuntimeException | Error failure) {
                buffer.close();
                throw failure;
            }
        }
    }
}
