// Stand-in for Minecraft's ContextKey: a typed key into a ContextMap, compared by identity.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

public final class ContextKey<T> {
    public ContextKey(Identifier name) { }
}
