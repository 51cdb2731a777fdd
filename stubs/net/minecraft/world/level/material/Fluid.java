// Stand-in for Minecraft's Fluid: a kind of fluid (empty, water, lava).
package net.minecraft.world.level.material;

public final class Fluid {
    private final String name;
    private final FluidState state;

    Fluid(String name) {
        this.name = name;
        this.state = new FluidState(this);
    }

    public FluidState defaultFluidState() { return state; }

    @Override
    public String toString() { return name; }
}
