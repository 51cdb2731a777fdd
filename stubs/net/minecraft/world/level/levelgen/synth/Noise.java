// Stand-in for Minecraft's noise supertype: a seeded 3D noise with a known bound.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.Interval;

public interface Noise {
    float get(double x, double y, double z);

    Interval range();
}
