// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.inventory;

import org.bson.BsonDocument;

import java.util.Objects;

/** An immutable stack of one item, with its durability and metadata. */
public final class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final BsonDocument metadata;

    public ItemStack(String itemId, int quantity) { this(itemId, quantity, 0.0, 0.0, null); }

    public ItemStack(String itemId, int quantity, BsonDocument metadata) { this(itemId, quantity, 0.0, 0.0, metadata); }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    public double getDurability() { return durability; }

    public double getMaxDurability() { return maxDurability; }

    public BsonDocument getMetadata() { return metadata; }

    public boolean isEmpty() { return itemId == null || quantity <= 0; }

    public boolean isValid() { return !isEmpty(); }

    public ItemStack withQuantity(int quantity) { return new ItemStack(itemId, quantity, durability, maxDurability, metadata); }

    /** Same item, durability and metadata: the two may share one slot. */
    public boolean isStackableWith(ItemStack other) {
        return Objects.equals(itemId, other.itemId) && durability == other.durability
                && maxDurability == other.maxDurability && Objects.equals(metadata, other.metadata);
    }

    @Override
    public String toString() { return itemId + " x" + quantity; }
}
