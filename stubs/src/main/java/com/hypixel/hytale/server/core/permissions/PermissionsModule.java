// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The permissions each player holds; "*" (an OP) holds every permission. */
public final class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return INSTANCE; }

    public void addPermission(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> held = granted.getOrDefault(uuid, Set.of());
        return held.contains("*") || held.contains(permission);
    }
}
