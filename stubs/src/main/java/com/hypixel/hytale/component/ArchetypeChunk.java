// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component;

import java.util.List;

/** Entities that share one set of component types. */
public final class ArchetypeChunk<E> {
    private final Store<E> store;
    private final List<Ref<E>> refs;

    public ArchetypeChunk(Store<E> store, List<Ref<E>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() { return refs.size(); }

    public <T> T getComponent(int index, ComponentType<E, T> type) { return store.getComponent(refs.get(index), type); }

    public Ref<E> getReferenceTo(int index) { return refs.get(index); }
}
