// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

/** A player's hotbar, storage and backpack; the first hotbar slot is the one in hand. */
public final class Inventory {
    private final ItemContainer hotbar = new SimpleItemContainer((short) 9);
    private final ItemContainer storage = new SimpleItemContainer((short) 36);
    private final ItemContainer backpack = new SimpleItemContainer((short) 9);
    /**
     * Fixed at 0; in the game the player selects it.
     */
    private final byte activeHotbarSlot = 0;

    public ItemContainer getHotbar() { return hotbar; }

    public ItemContainer getStorage() { return storage; }

    public ItemContainer getBackpack() { return backpack; }

    public byte getActiveHotbarSlot() { return activeHotbarSlot; }

    public ItemStack getActiveHotbarItem() { return hotbar.getItemStack(activeHotbarSlot); }
}
