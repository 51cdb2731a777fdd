// Stand-in for Minecraft's TagKey: a tag, here holding the paths of its members itself.
package net.minecraft.tags;

import java.util.Set;

public record TagKey<T>(Set<String> members) {
    public boolean contains(String path) { return members.contains(path); }
}
