// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

/** A player's entity component: the inventory and the pages on screen. */
public final class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();
    private final Inventory inventory = new Inventory();
    private final PageManager pageManager;

    public Player(PlayerRef playerRef) { pageManager = new PageManager(playerRef); }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public Inventory getInventory() { return inventory; }

    public PageManager getPageManager() { return pageManager; }

    /** Puts the stack into the player's hotbar, then storage, then backpack; the remainder did not fit. */
    public static ItemStackTransaction giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        Inventory inv = store.getComponent(ref, TYPE).getInventory();
        ItemStack left = stack;
        for (ItemContainer c : List.of(inv.getHotbar(), inv.getStorage(), inv.getBackpack())) {
            if (left != null) left = c.addItemStack(left).getRemainder();
        }
        return new ItemStackTransaction(left == null || left.getQuantity() < stack.getQuantity(), left);
    }
}
