// Stand-in for Fabric API's Event: listeners registered in order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/**
 * Keeps listeners in registration order and rebuilds the invoker from a copy of them at each
 * register.
 */
public final class Event<T> {
    private final Class<T> type;
    private final Function<T[], T> combiner;
    private T[] listeners;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<T> type, Function<T[], T> combiner) {
        this.type = type;
        this.combiner = combiner;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = combiner.apply(listeners);
    }

    public synchronized void register(T listener) {
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = type.cast(listener);
        invoker = combiner.apply(listeners.clone());
    }

    public T invoker() {
        return invoker;
    }
}
