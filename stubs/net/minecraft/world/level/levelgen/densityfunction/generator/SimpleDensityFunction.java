// Stand-in for Minecraft's parameterless density functions (blend alpha, blend offset, beardifier) without old-chunk blending or structures.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public enum SimpleDensityFunction implements DensityFunction {
    BLEND_ALPHA(1.0F), BLEND_OFFSET(0.0F), BEARDIFIER(0.0F);

    private final float value;

    SimpleDensityFunction(float value) { this.value = value; }

    @Override
    public DensitySampler compileSampler(CompileContext context) { return new ConstantFunction.Sampler(value); }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Interval.ofExact(value); }

    @Override
    public int domainAxes() { return 0; }
}
