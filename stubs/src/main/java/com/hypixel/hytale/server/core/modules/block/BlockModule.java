// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;

/** Finds the components of a block; the only block component here is the native chest. */
public final class BlockModule {
    private BlockModule() {}

    @SuppressWarnings("unchecked")
    public static <T> T getComponent(ComponentType<World, T> type, World world, int x, int y, int z) {
        return type == ItemContainerBlock.getComponentType() ? (T) world.getChest(x, y, z) : null;
    }
}
