// Remplacant de Fabric API : un evenement, ses ecouteurs et l'invocateur qui les appelle tous.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The combiner turns the live listener list into one callback that calls each in turn. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(this.listeners);
    }

    public void register(T listener) {
        this.listeners.add(listener);
    }

    public T invoker() {
        return this.invoker;
    }
}
