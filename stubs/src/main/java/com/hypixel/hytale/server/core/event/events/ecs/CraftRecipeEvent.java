// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

public final class CraftRecipeEvent {
    private CraftRecipeEvent() {}

    /** Fired before a recipe is crafted. */
    public static final class Pre extends CancellableEcsEvent {
        private final CraftingRecipe craftedRecipe;

        public Pre(CraftingRecipe craftedRecipe) { this.craftedRecipe = craftedRecipe; }

        public CraftingRecipe getCraftedRecipe() { return craftedRecipe; }
    }
}
