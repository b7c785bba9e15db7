/*
 * Checks the rules the sorter's jobs depend on, in two ways. One calls Sorter's static methods
 * directly after setting Sorter.CONFIG by hand. The other seeds sorter.json with saveChests and
 * config.json with config, runs a console session, and reads the saved contents back with stored.
 * The direct calls share the static CONFIG and CHESTS with every other test, so each of them first
 * sets or clears what it relies on.
 */
package de.fenmenex.bluestonesorter;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.bson.BsonDocument;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static de.fenmenex.bluestonesorter.TestServer.chest;
import static de.fenmenex.bluestonesorter.TestServer.config;
import static de.fenmenex.bluestonesorter.TestServer.file;
import static de.fenmenex.bluestonesorter.TestServer.run;
import static de.fenmenex.bluestonesorter.TestServer.runEditingConfigAtReload;
import static de.fenmenex.bluestonesorter.TestServer.saveChests;
import static de.fenmenex.bluestonesorter.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on: stacking, sorting, taking, choosing outputs, config, saves, budgets. */
class RulesTest {
    @TempDir Path dir;

    @Test
    void addStackTopsUpMatchingStacksThenSpillsAndReturnsTheOverflow() {
        // A fresh config with 3 slots and a cap of 10 lets small quantities reach the overflow
        // case.
        Sorter.CONFIG = new Sorter.Config();
        Sorter.CONFIG.chestSlots = 3;
        Sorter.CONFIG.maxStackPerSlot = 10;
        Sorter.ChestData c = chest(0, 0, 0, null, true, false, "Wood", 7, "Sword", 1);
        // A worn Sword with durability 3 doesn't merge into the unworn Sword in slot 1; it takes
        // free slot 2 and returns 0 left over.
        Sorter.SerializedItem worn = chest(0, 0, 0, null, true, false, "Sword", 1).items.get(0);
        worn.durability = 3;
        assertEquals(0, Sorter.addStack(c, worn));
        assertEquals(3.0, c.items.get(2).durability);
        // 11 Wood top up slot 0 from 7 to 10, using 3; all 3 slots are taken, so 11 - 3 = 8 comes
        // back.
        assertEquals(8, Sorter.addStack(c, chest(0, 0, 0, null, true, false, "Wood", 11).items.get(0)));
        assertEquals(10, c.items.get(0).quantity);
        assertEquals(3, c.items.size());
    }

    @Test
    void sortChestMergesUpToTheCapAndOrdersByIdIgnoringCase() {
        Sorter.CONFIG = new Sorter.Config();
        // Keys 0 to 4 hold Wood 60, banana 1, Apple 0, Wood 70, Apple 2; moving key 4 to 9 leaves
        // a gap the sort has to handle.
        Sorter.ChestData c = chest(0, 0, 0, null, true, false, "Wood", 60, "banana", 1, "Apple", 0, "Wood", 70, "Apple", 2);
        c.items.put(9, c.items.remove(4));
        Sorter.sortChest(c);
        // The two Apples merge into one slot, and Wood 60 + 70 = 130 splits at the default cap
        // into 99 and 31. Plain string order would put "banana" after "Wood", so its place at
        // index 1 shows case is ignored.
        assertEquals(4, c.items.size());
        assertEquals("Apple", c.items.get(0).itemId);
        assertEquals("banana", c.items.get(1).itemId);
        assertEquals(99, c.items.get(2).quantity);
        assertEquals(31, c.items.get(3).quantity);
    }

    @Test
    void takeSlotRemovesOnlyWhatThePlayerReceived() throws Exception {
        saveChests(dir, chest(0, 0, 0, null, true, false, "Wood", 50));
        // Storage holds 80 Wood and 5200 Stone fills 52 stacks, so the only room for Wood is
        // topping the storage stack to 100; the player gets 20 and the chest keeps 50 - 20 = 30.
        String out = run(dir, "player Alice", "op Alice", "/gbs hub", "give Wood 80 storage", "give Stone 5200",
                "use 0 0 0", "click #SlotGrid[0] #SlotButton", "inv", "close");
        assertTrue(out.contains("#SlotGrid[0] #ItemQuantity.Text = 30"), out);
        assertTrue(out.contains("storage: [0] Wood x100"), out);
        assertEquals(30, stored(dir, 0, 0, 0, "Wood"));
    }

    @Test
    void outputsInRangeShareOwnerAndWorldAndAreTrimmedToTheNearest() throws Exception {
        config(dir, "{\"cycleMillis\": 50, \"maxOutputsPerInput\": 2}");
        // Same owner as the input but a different world, so it must not count as an output.
        Sorter.ChestData otherWorld = chest(1, 0, 0, "a", false, false, "Stone", 1);
        otherWorld.world = "other";
        saveChests(dir, chest(0, 0, 0, "a", true, false, "Wood", 5, "Stone", 5, "Iron", 5, "Gold", 5, "Coal", 5),
                chest(1, 0, 0, "b", false, false, "Wood", 1), otherWorld, chest(17, 0, 0, "a", false, false, "Iron", 1),
                chest(2, 0, 0, "a", false, false, "Coal", 1), chest(3, 0, 0, "a", false, false, "Apple", 1),
                chest(4, 0, 0, "a", false, false, "Gold", 1));
        // Leaving out the other owner's chest at x 1 and the other world's, the two nearest
        // outputs are Coal at x 2 and Apple at x 3; Gold at x 4 and Iron at x 17 fall outside, so
        // only Coal moves (1 + 5 = 6).
        run(dir, "player Alice", "wait 600");
        assertEquals(6, stored(dir, 2, 0, 0, "Coal"));
        for (String id : new String[] {"Wood", "Stone", "Iron", "Gold"}) assertEquals(5, stored(dir, 0, 0, 0, id), id);
    }

    @Test
    void matchingPrefersTheNearestAndTiedOutputsTakeTurns() throws Exception {
        // One item a cycle makes the order of choices visible.
        config(dir, "{\"cycleMillis\": 50, \"maxItemsPerCycle\": 1}");
        saveChests(dir, chest(0, 0, 0, null, true, false, "Wood", 4), chest(1, 0, 0, null, false, false, "Wood", 1),
                chest(-1, 0, 0, null, false, false, "Wood", 1), chest(3, 0, 0, null, false, false, "Wood", 1));
        // The outputs at x 1 and x -1 tie at distance 1, so the 4 Wood alternate between them (1 +
        // 2 = 3 each) and x 3 keeps its 1.
        run(dir, "player Alice", "wait 800");
        assertEquals(3, stored(dir, 1, 0, 0, "Wood"));
        assertEquals(3, stored(dir, -1, 0, 0, "Wood"));
        assertEquals(1, stored(dir, 3, 0, 0, "Wood"));
    }

    @Test
    void loadConfigPutsBackOutOfRangeValuesAndKeepsTheOldConfigOnABrokenFile() throws Exception {
        // At startup, cap 0 and cycleMillis 10 are out of range and go back to their defaults; at
        // reload the file is broken, so radius 7 from startup stays, and the file itself is left
        // as it was.
        config(dir, "{\"radius\": 7, \"maxStackPerSlot\": 0, \"cycleMillis\": 10}");
        String out = runEditingConfigAtReload(dir, "{ broken", "player Alice", "op Alice", "/gbs reload");
        assertEquals("{ broken", Files.readString(file(dir, "config.json")));
        assertTrue(out.contains("Config reloaded: radius=7, itemsPerCycle=64, cycleMs=200"), out);
    }

    @Test
    void loadDropsEntriesWithoutAWorldAndKeepsOnesWithoutItems() throws Exception {
        // The input chest with no world is dropped, as "0 input" shows; the output with null items
        // is kept and opens as empty.
        Sorter.ChestData noWorld = chest(1, 0, 0, null, true, false);
        noWorld.world = null;
        Sorter.ChestData noItems = chest(2, 0, 0, null, false, false);
        noItems.items = null;
        saveChests(dir, noWorld, noItems);
        String out = run(dir, "player Alice", "/gbs count", "use 2 0 0");
        assertTrue(out.contains("0 input, 1 output, 0 hopper"), out);
        assertTrue(out.contains("Sorter Output Chest  -  0 / 72 slots used"), out);
    }

    @Test
    void anUnreadableSaveFileIsCopiedAsideBeforeTheNextSave() throws Exception {
        // An unreadable save is expected to be copied byte for byte to sorter.json.broken once the
        // placement triggers a save.
        String broken = "{\"chests\": [{\"world\": \"default\", \"items\": {}},]]";
        Files.writeString(file(dir, "sorter.json"), broken);
        run(dir, "player Alice", "op Alice", "/gbs hub", "place 0 0 0");
        assertEquals(broken, Files.readString(file(dir, "sorter.json.broken")));
    }

    @Test
    void aPlacementThatAnotherSystemCancelledIsNotTracked() {
        Store<EntityStore> store = new World("default").getEntityStore().getStore();
        PlaceBlockEvent event = new PlaceBlockEvent(new ItemStack(Sorter.HUB_ITEM, 1), new Vector3i(0, 0, 0));
        // Cancelled before the system sees it, as another system would.
        event.setCancelled(true);
        Sorter.CHESTS.clear();
        // CHESTS is cleared first because it is static and shared, so staying empty shows that the
        // cancelled placement added nothing.
        new Sorter.PlaceSystem().dispatch(0, new ArchetypeChunk<>(store, List.of(store.addEntity(Map.of()))), store, event);
        assertTrue(Sorter.CHESTS.isEmpty());
    }

    @Test
    void serializeKeepsDurabilityAndMetadataAndBadMetadataIsDropped() {
        ItemStack sword = new ItemStack("Sword", 1, 40.0, 100.0, BsonDocument.parse("{\"rune\": \"fire\"}"));
        ItemStack back = Sorter.deserialize(Sorter.serialize(sword), 1);
        assertEquals(40.0, back.getDurability());
        assertEquals(100.0, back.getMaxDurability());
        assertEquals(sword.getMetadata(), back.getMetadata());

        Sorter.SerializedItem gem = Sorter.serialize(new ItemStack("Gem", 2));
        // Unparseable metadata still rebuilds the item id, with null metadata.
        gem.metadataJson = "{not json";
        ItemStack rebuilt = Sorter.deserialize(gem, 2);
        assertEquals("Gem", rebuilt.getItemId());
        assertNull(rebuilt.getMetadata());
    }

    @Test
    void routingAndTheHopperKeepToTheirBudgetEachCycle() throws Exception {
        // With 2000 ms cycles and a 3000 ms wait, the assertions expect exactly one cycle's
        // budget: 2 Wood move (1 + 2 = 3), and the hopper moves 2 of the 5 Iron from the chest
        // above it to the empty one below.
        config(dir, "{\"cycleMillis\": 2000, \"maxItemsPerCycle\": 2, \"hopperItemsPerCycle\": 2}");
        saveChests(dir, chest(0, 0, 0, null, true, false, "Wood", 10), chest(1, 0, 0, null, false, false, "Wood", 1),
                chest(5, 1, 0, null, false, false, "Iron", 5), chest(5, 0, 0, null, false, true),
                chest(5, -1, 0, null, false, false));
        run(dir, "player Alice", "wait 3000");
        assertEquals(3, stored(dir, 1, 0, 0, "Wood"));
        assertEquals(3, stored(dir, 5, 1, 0, "Iron"));
        assertEquals(2, stored(dir, 5, -1, 0, "Iron"));
    }
}
