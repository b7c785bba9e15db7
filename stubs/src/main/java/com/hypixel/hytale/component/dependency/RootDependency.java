// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Runs a system after the others; the stand-in runs systems in the order they were registered. */
public final class RootDependency<E> implements Dependency<E> {
    public static <E> Set<Dependency<E>> lastSet() { return Set.of(new RootDependency<>()); }
}
