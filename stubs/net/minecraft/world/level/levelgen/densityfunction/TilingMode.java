// Stand-in for Minecraft's TilingMode: how a gradient continues outside its coordinate range.
package net.minecraft.world.level.levelgen.densityfunction;

public enum TilingMode { CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }
