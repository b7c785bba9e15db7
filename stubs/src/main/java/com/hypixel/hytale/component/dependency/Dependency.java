// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component.dependency;

/** Where a system runs among the others. */
public interface Dependency<E> {
}
