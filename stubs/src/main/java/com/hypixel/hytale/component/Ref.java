// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component;

/** A reference to one entity of a store. */
public final class Ref<E> {
    final int id;

    Ref(int id) { this.id = id; }
}
