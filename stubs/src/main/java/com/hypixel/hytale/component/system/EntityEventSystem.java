// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** A system that handles one class of event fired for an entity. */
public abstract class EntityEventSystem<E, V> {
    private final Class<V> eventType;

    protected EntityEventSystem(Class<V> eventType) { this.eventType = eventType; }

    public abstract Query<E> getQuery();

    public abstract Set<Dependency<E>> getDependencies();

    public abstract void handle(int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> commandBuffer, V event);

    /** The host's call: hands the event on when it is of this system's class. */
    public void dispatch(int index, ArchetypeChunk<E> chunk, Store<E> store, Object event) {
        if (eventType.isInstance(event)) handle(index, chunk, store, new CommandBuffer<>(), eventType.cast(event));
    }
}
