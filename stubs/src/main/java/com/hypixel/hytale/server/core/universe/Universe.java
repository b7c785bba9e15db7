// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's worlds, by name. */
public final class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() { return INSTANCE; }

    public World getWorld(String name) { return worlds.get(name); }

    public void addWorld(World world) { worlds.put(world.getName(), world); }
}
