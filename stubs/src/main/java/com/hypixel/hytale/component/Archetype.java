// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** The empty archetype asks for no component, so as a query it matches every entity. */
public final class Archetype<E> implements Query<E> {
    public static <E> Archetype<E> empty() { return new Archetype<>(); }

    @Override
    public boolean test(Set<?> types) { return true; }
}
