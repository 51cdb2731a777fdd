// Stand-in for Fabric API's WorldRenderEvents: fired by the game renderer when it has drawn the level.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class WorldRenderEvents {
    public static final Event<End> END = new Event<>(End.class,
            listeners -> client -> { for (End l : listeners) l.onEnd(client); });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface End {
        void onEnd(Minecraft client);
    }
}
