// Stand-in for Minecraft's DeltaTracker: the host draws each frame at the end of a tick.
package net.minecraft.client;

public final class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
        return 1.0F;
    }
}
