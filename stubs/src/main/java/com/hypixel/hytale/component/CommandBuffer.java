// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component;

/** Deferred store changes; the plugin records none, so the stand-in holds nothing. */
public final class CommandBuffer<E> {
}
