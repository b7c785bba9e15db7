// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The native chest of a block, and the players who have its window open. */
public final class ItemContainerBlock {
    private static final ComponentType<World, ItemContainerBlock> TYPE = new ComponentType<>();
    private final SimpleItemContainer itemContainer = new SimpleItemContainer((short) 18);
    private final Set<UUID> windows = ConcurrentHashMap.newKeySet();

    public static ComponentType<World, ItemContainerBlock> getComponentType() { return TYPE; }

    public SimpleItemContainer getItemContainer() { return itemContainer; }

    public Set<UUID> getWindows() { return windows; }
}
