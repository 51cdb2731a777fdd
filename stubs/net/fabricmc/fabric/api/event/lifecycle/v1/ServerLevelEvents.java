// Stand-in for Fabric API's ServerLevelEvents: fired by the host when a level is unloaded.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {
    public static final Event<Unload> UNLOAD = new Event<>(Unload.class,
            listeners -> (server, level) -> { for (Unload l : listeners) l.onLevelUnload(server, level); });

    private ServerLevelEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
