// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/** The entities of one world, each a set of components keyed by their type. */
public final class Store<E> {
    private final E externalData;
    private final Map<Integer, Map<ComponentType<E, ?>, Object>> entities = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    public Store(E externalData) { this.externalData = externalData; }

    public E getExternalData() { return externalData; }

    public Ref<E> addEntity(Map<ComponentType<E, ?>, Object> components) {
        Ref<E> ref = new Ref<>(nextId.getAndIncrement());
        entities.put(ref.id, new ConcurrentHashMap<>(components));
        return ref;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<E> ref, ComponentType<E, T> type) {
        Map<ComponentType<E, ?>, Object> components = entities.get(ref.id);
        return components == null ? null : (T) components.get(type);
    }

    public void removeEntity(Ref<E> ref, RemoveReason reason) { entities.remove(ref.id); }

    /** Hands each group of entities with the same component types that the query matches. */
    public void forEachChunk(Query<E> query, BiConsumer<ArchetypeChunk<E>, CommandBuffer<E>> action) {
        Map<Set<ComponentType<E, ?>>, List<Ref<E>>> chunks = new LinkedHashMap<>();
        entities.forEach((id, components) -> {
            if (query.test(components.keySet())) chunks.computeIfAbsent(Set.copyOf(components.keySet()), k -> new ArrayList<>()).add(new Ref<>(id));
        });
        for (List<Ref<E>> refs : chunks.values()) action.accept(new ArchetypeChunk<>(this, refs), new CommandBuffer<>());
    }
}
