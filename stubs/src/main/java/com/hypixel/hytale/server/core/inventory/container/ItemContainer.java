// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

/** A fixed number of slots, each holding one stack of at most MAX_STACK items. */
public abstract class ItemContainer {
    public static final int MAX_STACK = 100;
    private final ItemStack[] slots;

    protected ItemContainer(short capacity) { slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public ItemStack getItemStack(short slot) { return slots[slot]; }

    public void setItemStackForSlot(short slot, ItemStack stack) { slots[slot] = stack == null || stack.isEmpty() ? null : stack; }

    public void removeItemStackFromSlot(short slot) { slots[slot] = null; }

    public void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack cur = slots[slot];
        if (cur != null) setItemStackForSlot(slot, cur.withQuantity(cur.getQuantity() - quantity));
    }

    /** Whether the whole stack (allOrNothing) or any of it fits; the stand-in has no slot filters. */
    public boolean canAddItemStack(ItemStack stack, boolean allOrNothing, boolean filter) {
        int room = 0;
        for (ItemStack cur : slots) room += cur == null ? MAX_STACK : cur.isStackableWith(stack) ? Math.max(0, MAX_STACK - cur.getQuantity()) : 0;
        return allOrNothing ? room >= stack.getQuantity() : room > 0;
    }

    /** Tops up stacks of the same item first, then fills empty slots. */
    public ItemStackTransaction addItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack cur = slots[i];
            if (cur == null || !cur.isStackableWith(stack) || cur.getQuantity() >= MAX_STACK) continue;
            int put = Math.min(MAX_STACK - cur.getQuantity(), left);
            slots[i] = cur.withQuantity(cur.getQuantity() + put);
            left -= put;
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] != null) continue;
            int put = Math.min(MAX_STACK, left);
            slots[i] = stack.withQuantity(put);
            left -= put;
        }
        return new ItemStackTransaction(left < stack.getQuantity(), left > 0 ? stack.withQuantity(left) : null);
    }
}
