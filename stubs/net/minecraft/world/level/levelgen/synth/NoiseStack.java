// Stand-in for Minecraft's octave noise stack: a weighted sum of noises at their own frequencies.
package net.minecraft.world.level.levelgen.synth;

public final class NoiseStack implements Noise {
    private final Layer[] layers;

    public NoiseStack(Layer... layers) { this.layers = layers.clone(); }

    public Noise getLayer(int index) { return layers[index].noise(); }

    @Override
    public float get(double x, double y, double z) {
        float value = 0.0F;
        for (Layer layer : layers) {
            double f = layer.frequency();
            value += layer.amplitude() * layer.noise().get(x * f, y * f, z * f);
        }
        return value;
    }

    public record Layer(float amplitude, Noise noise, double frequency) {}
}
