// Stand-in for the renderer's FilterMode.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST
}
