// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.inventory;

/** An item a recipe names (the stand-in crafts one at a time). */
public final class MaterialQuantity {
    private final String itemId;

    public MaterialQuantity(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() { return itemId; }
}
