// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** The key of one kind of component; as a query it matches the entities that have it. */
public final class ComponentType<E, T> implements Query<E> {
    @Override
    public boolean test(Set<?> types) { return types.contains(this); }
}
