// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.inventory.container;

public final class SimpleItemContainer extends ItemContainer {
    public SimpleItemContainer(short capacity) { super(capacity); }
}
