// Stand-in for Minecraft's noise supertype: a seeded 3D noise.
package net.minecraft.world.level.levelgen.synth;

public interface Noise {
    float get(double x, double y, double z);
}
