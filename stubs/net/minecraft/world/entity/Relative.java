// Stand-in for Minecraft's Relative: the parts of a teleport taken relative to the current position; none are in use.
package net.minecraft.world.entity;

public enum Relative {}
