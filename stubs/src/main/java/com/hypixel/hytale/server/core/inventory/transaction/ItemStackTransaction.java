// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** The outcome of adding a stack: whether any of it went in, and what did not (null if all did). */
public final class ItemStackTransaction {
    private final boolean succeeded;
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, ItemStack remainder) {
        this.succeeded = succeeded;
        this.remainder = remainder;
    }

    public boolean succeeded() { return succeeded; }

    public ItemStack getRemainder() { return remainder; }
}
