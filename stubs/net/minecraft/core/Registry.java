// Stand-in for Minecraft's Registry: only the type that registry keys name.
package net.minecraft.core;

public interface Registry<T> {
}
