// Stand-in for Minecraft's Permission: a right that operators from a given level up hold.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
