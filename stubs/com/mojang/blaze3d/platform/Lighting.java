// Stand-in for blaze3d's Lighting: remembers which light setup is active.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Entry active;

    public void setupFor(Entry entry) {
        active = entry;
    }

    public enum Entry {
        ENTITY_IN_UI
    }
}
