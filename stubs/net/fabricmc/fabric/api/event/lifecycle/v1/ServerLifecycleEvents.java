// Stand-in for Fabric API's ServerLifecycleEvents: fired by the host as the server starts and stops.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Calls listeners in registration order; Fabric API has further events, such as SERVER_STOPPED,
 * that this stub lacks.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(ServerStarting.class,
            listeners -> server -> { for (ServerStarting l : listeners) l.onServerStarting(server); });
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ServerStarted.class,
            listeners -> server -> { for (ServerStarted l : listeners) l.onServerStarted(server); });
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(ServerStopping.class,
            listeners -> server -> { for (ServerStopping l : listeners) l.onServerStopping(server); });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
