// Stand-in for Minecraft's FluidState: the fluid a block holds, if any.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    /** A source fills eight ninths of its block; no fluid fills nothing. */
    public float getOwnHeight() { return isEmpty() ? 0F : 8F / 9F; }

    public boolean is(TagKey<Fluid> tag) { return tag.contains(type.toString()); }
}
