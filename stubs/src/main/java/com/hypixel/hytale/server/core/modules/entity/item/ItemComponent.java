// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An item stack lying on the ground; it can be picked up while it holds anything. */
public final class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>();
    private ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) { this.itemStack = itemStack; }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() { return TYPE; }

    public boolean canPickUp() { return itemStack != null && !itemStack.isEmpty(); }

    public ItemStack getItemStack() { return itemStack; }

    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }
}
