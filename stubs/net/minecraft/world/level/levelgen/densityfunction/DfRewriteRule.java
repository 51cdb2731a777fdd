// Stand-in for Minecraft's DfRewriteRule: a rule that rebuilds a density graph node by node.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DfRewriteRule {
    DensityFunction rewrite(DensityFunction function);
}
