// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.component.query;

import java.util.Set;

/** Which entities, told by the component types they have, a system or a search is about. */
public interface Query<E> {
    boolean test(Set<?> types);

    @SafeVarargs
    static <E> Query<E> and(Query<E>... parts) {
        return types -> {
            for (Query<E> part : parts) if (!part.test(types)) return false;
            return true;
        };
    }
}
