// Stand-in for Minecraft's blend-density operation; without old chunks to blend with it passes its input through.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record BlendDensityFunction(DensityFunction input) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) { return context.compile(input); }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input);
        return i == input ? this : new BlendDensityFunction(i);
    }

    @Override
    public Interval range() { return input.range(); }

    @Override
    public int domainAxes() { return input.domainAxes(); }
}
