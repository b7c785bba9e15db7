// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public final class CraftingRecipe {
    private final MaterialQuantity[] outputs;

    public CraftingRecipe(MaterialQuantity... outputs) { this.outputs = outputs; }

    public MaterialQuantity[] getOutputs() { return outputs; }
}
