// Stand-in for Minecraft's TagKey: a named tag, here holding the paths of its members itself.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location, Set<String> members) {
    public boolean contains(String path) { return members.contains(path); }
}
