/*
 * Each test types a script into a fresh console through TestServer.run, which clears the Sorter's
 * static chest list and config, loads the plugin in a temporary server folder and returns
 * everything printed. The assertions check that printed text and the plugin's files, config.json
 * and sorter.json, in its mods data folder. Files written with config() before a run are what the
 * plugin reads at startup. A second run in the same folder sees only what the first run left on
 * disk.
 */
package de.fenmenex.bluestonesorter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static de.fenmenex.bluestonesorter.TestServer.config;
import static de.fenmenex.bluestonesorter.TestServer.file;
import static de.fenmenex.bluestonesorter.TestServer.run;
import static de.fenmenex.bluestonesorter.TestServer.runEditingConfigAtReload;
import static de.fenmenex.bluestonesorter.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job, each typed into the console that loads the plugin through its manifest. */
class JobsTest {
    /**
     * JUnit gives every test method a new empty folder, so saved chests and configs never carry
     * over between tests.
     */
    @TempDir Path dir;

    @Test
    void startWritesTheFilesAndANewStartReloadsTheChests() throws Exception {
        // The op takes a hub chest, places it and right-clicks it holding 5 Wood, which stores
        // them; after the run, config.json holds the default cycleMillis of 200.
        run(dir, "player Alice", "op Alice", "/gbs hub", "place 0 64 0", "give Wood 5", "use 0 64 0");
        assertTrue(Files.readString(file(dir, "config.json")).contains("\"cycleMillis\": 200"));
        assertEquals(5, stored(dir, 0, 64, 0, "Wood"));

        // TestServer.run empties the in-memory chest list, so the one input chest and its Wood can
        // only come from the sorter.json left by the first run; this player was never made op
        // here, yet count and opening the page still work.
        String out = run(dir, "player Alice", "/gbs count", "use 0 64 0");
        assertTrue(out.contains("1 input, 0 output, 0 hopper chest(s) placed."), out);
        assertTrue(out.contains("#SlotGrid[0] #ItemSlot.ItemId = Wood"), out);
    }

    @Test
    void helpShowsTheCommandsAndTheConfiguredRadius() throws Exception {
        // Written before the run, so the plugin reads radius 9 at startup and the help text
        // repeats it.
        config(dir, "{\"radius\": 9}");
        String out = run(dir, "player Bob", "/gbs");
        assertTrue(out.contains("Routes each item to an Output Chest within 9 blocks"), out);
        assertTrue(out.contains("/gbs count      number of placed chests"), out);
    }

    @Test
    void onlyAnOpIsGivenTheThreeChests() throws Exception {
        // The non-op asks first and gets "OP only." with an empty hotbar; the op then gets one
        // item for each command, in hotbar slots 0 to 2 in the order asked.
        String out = run(dir, "player Bob", "/gbs hub", "inv", "player Alice", "op Alice",
                "/gbs hub", "/gbs collector", "/gbs hopper", "inv");
        assertTrue(out.contains("[Bob] OP only.\nhotbar: (empty)"), out);
        assertTrue(out.contains("hotbar: [0] Fenmenex_Sorter_Hub x1 [1] Fenmenex_Sorter_Collector x1 [2] Fenmenex_Sorter_Hopper x1"), out);
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        // The JSON replaces config.json only when the console reads "/gbs reload", so startup uses
        // the defaults; cycleMs still shows 200 because the new file doesn't set it.
        String out = runEditingConfigAtReload(dir, "{\"radius\": 7, \"maxItemsPerCycle\": 3}", "player Alice", "op Alice", "/gbs reload");
        assertTrue(out.contains("Config reloaded: radius=7, itemsPerCycle=3, cycleMs=200"), out);
    }

    @Test
    void countTellsTheKindsApart() throws Exception {
        // Each /gbs command gives one item and the next place puts it down, so two collectors
        // count as outputs, the hub as input and the hopper on its own.
        String out = run(dir, "player Alice", "op Alice", "/gbs hub", "place 0 0 0", "/gbs collector", "place 1 0 0",
                "/gbs hopper", "place 2 0 0", "/gbs collector", "place 3 0 0", "/gbs count");
        assertTrue(out.contains("1 input, 2 output, 1 hopper chest(s) placed."), out);
    }

    @Test
    void placingASorterChestTracksItAndAPlainBlockIsNotTracked() throws Exception {
        // The plain Chest placed at 4 5 6 leaves the count at one output; the empty hotbar shows
        // that both placements used up their item.
        String out = run(dir, "player Alice", "op Alice", "/gbs collector", "place 1 2 3", "give Chest 1",
                "place 4 5 6", "inv", "look 1 2 3", "/gbs count");
        assertTrue(out.contains("hotbar: (empty)"), out);
        assertTrue(out.contains("Fenmenex_Sorter_Collector, chest: (empty)"), out);
        assertTrue(out.contains("0 input, 1 output, 0 hopper"), out);
        assertTrue(Files.readString(file(dir, "sorter.json")).contains("\"y\": 2"));
    }

    @Test
    void rightClickWithAnItemStoresItAndWithAnEmptyHandOpensThePage() throws Exception {
        // Holding 10 Wood, the first use stores all of them and empties the hand; the second, with
        // an empty hand, opens the hopper page showing 1 of 72 slots.
        String out = run(dir, "player Alice", "op Alice", "/gbs hopper", "place 0 0 0", "give Wood 10",
                "use 0 0 0", "inv", "use 0 0 0");
        assertTrue(out.contains("[Alice] Stored 10x Wood.\nhotbar: (empty)"), out);
        assertTrue(out.contains("document Pages/SorterHopperPage.ui"), out);
        assertTrue(out.contains("#ChestTitle.Text = Sorter Hopper Chest  -  1 / 72 slots used"), out);
        assertTrue(out.contains("#SlotGrid[0] #ItemQuantity.Text = 10"), out);
    }

    @Test
    void chestPageTakesTakesAllOpensDepositAndSortsOnClose() throws Exception {
        // With a cap of 10, the 14 Wood fill two chest slots; a click takes the Stone, and a right
        // click on slot 0 takes all the Wood, giving one hotbar stack of 14.
        config(dir, "{\"maxStackPerSlot\": 10}");
        String out = run(dir, "player Alice", "op Alice", "/gbs hub", "place 0 0 0", "give Wood 14", "use 0 0 0",
                "give Stone 5", "use 0 0 0", "give Apple 3", "use 0 0 0",
                "use 0 0 0", "click #SlotGrid[2] #SlotButton", "rclick #SlotGrid[0] #SlotButton", "inv",
                "click #DepositAllButton", "click #BackButton", "close");
        // The deposit page opens from the chest page's deposit-all button, and closing the page
        // sorts the chest.
        assertTrue(out.contains("hotbar: [0] Stone x5 [1] Wood x14"), out);
        assertTrue(out.contains("#DepositTitle.Text = Deposit to Sorter Input Chest"), out);
        assertTrue(out.contains("page dismissed"), out);
        // Apple was stored while Wood still held slot 0, so finding it alone at key 0 after the
        // close shows the chest was sorted.
        Sorter.SaveFile saved = Sorter.GSON.fromJson(Files.readString(file(dir, "sorter.json")), Sorter.SaveFile.class);
        assertEquals("Apple", saved.chests.get(0).items.get(0).itemId);
        assertEquals(1, saved.chests.get(0).items.size());
    }

    @Test
    void depositPageDepositsASlotStorageBackpackAllAndGoesBack() throws Exception {
        // Storage holds Stone then Gold; clicking storage slot 1 deposits the Gold, so the Storage
        // button then moves only the Stone (1 stack) and the Backpack button moves Iron and Coal
        // (2 stacks).
        String out = run(dir, "player Alice", "op Alice", "/gbs collector", "place 0 0 0",
                "give Stone 5 storage", "give Gold 2 storage", "give Iron 3 backpack", "give Coal 4 backpack",
                "use 0 0 0", "click #DepositAllButton", "click #StorageGrid[1] #SlotButton",
                "click #DepositStorageButton", "click #DepositBackpackButton",
                "give Apple 1 storage", "give Pear 1 backpack", "click #DepositAllButton", "click #BackButton", "inv");
        assertTrue(out.contains("Deposited 1 stack(s) from Storage."), out);
        assertTrue(out.contains("Deposited 2 stack(s) from Backpack."), out);
        assertTrue(out.contains("Deposited 2 stack(s)."), out);
        // Gold, Stone, Iron, Coal, Apple and Pear make the 6 used slots.
        assertTrue(out.contains("#ChestTitle.Text = Sorter Output Chest  -  6 / 72 slots used"), out);
        assertTrue(out.contains("storage: (empty)\nbackpack: (empty)"), out);
        assertEquals(2, stored(dir, 0, 0, 0, "Gold"));
    }

    @Test
    void inputChestRoutesToTheOutputChestHoldingThatItem() throws Exception {
        // A 50 ms cycle lets the 800 ms wait run many cycles; the collector seeded with 1 Wood
        // becomes the target for Wood.
        config(dir, "{\"cycleMillis\": 50}");
        run(dir, "player Alice", "op Alice", "/gbs collector", "place 3 64 0", "give Wood 1", "use 3 64 0",
                "/gbs hub", "place 0 64 0", "give Wood 40", "use 0 64 0", "give Stone 5", "use 0 64 0", "wait 800");
        // All 40 Wood move to the collector (1 + 40 = 41); Stone stays in the hub because no
        // output chest holds Stone.
        assertEquals(41, stored(dir, 3, 64, 0, "Wood"));
        assertEquals(0, stored(dir, 0, 64, 0, "Wood"));
        assertEquals(5, stored(dir, 0, 64, 0, "Stone"));
    }

    @Test
    void hopperPullsFromAboveBesideAndTheGroundAndPushesBelow() throws Exception {
        config(dir, "{\"cycleMillis\": 50}");
        // The hopper at 0 70 0 pulls Iron from the collector above and Gold from the plain chest
        // beside it, and pushes both into the collector below; the second hopper picks up Coal
        // dropped on the ground next to it and pushes it into the plain chest beneath.
        String out = run(dir, "player Alice", "op Alice", "/gbs hopper", "place 0 70 0",
                "/gbs collector", "place 0 71 0", "give Iron 3", "use 0 71 0",
                "give Chest 1", "place 1 70 0", "put 1 70 0 Gold 2", "/gbs collector", "place 0 69 0",
                "drop 5 60 5 Coal 4", "/gbs hopper", "place 5 60 6", "give Chest 1", "place 5 59 6",
                "wait 1200", "look 1 70 0", "look 5 59 6");
        assertEquals(3, stored(dir, 0, 69, 0, "Iron"));
        assertEquals(2, stored(dir, 0, 69, 0, "Gold"));
        assertTrue(out.contains("Chest, chest: (empty)\nChest, chest: [0] Coal x4"), out);
    }

    @Test
    void onlyTheOwnerBreaksAChestAndGetsItAndItsContentsBack() throws Exception {
        // The non-owner's break is refused and the chest stays tracked; the owner's break returns
        // the 3 Wood and the collector item, and the cell is then empty and untracked.
        String out = run(dir, "player Alice", "op Alice", "/gbs collector", "place 0 0 0", "give Wood 3", "use 0 0 0",
                "player Bob", "break 0 0 0", "/gbs count", "player Alice", "break 0 0 0", "inv", "look 0 0 0", "/gbs count");
        assertTrue(out.contains("[Bob] This block belongs to someone else."), out);
        assertTrue(out.contains("[Bob] 0 input, 1 output"), out);
        assertTrue(out.contains("hotbar: [0] Wood x3 [1] Fenmenex_Sorter_Collector x1"), out);
        assertTrue(out.contains("Nothing there.\n[Alice] 0 input, 0 output"), out);
    }

    @Test
    void aBreakLeavesInTheChestWhatAFullInventoryCannotTake() throws Exception {
        // 5300 Stone makes 53 stacks of 100; the test expects the 30 Wood to take the last free
        // slot, so the 60 Iron and the chest item can't come back, and the chest stays placed,
        // tracked and holding the Iron.
        String out = run(dir, "player Alice", "op Alice", "/gbs collector", "place 0 0 0", "give Wood 30", "use 0 0 0",
                "give Iron 60", "use 0 0 0", "give Stone 5300", "break 0 0 0", "inv", "look 0 0 0", "/gbs count");
        assertTrue(out.contains("[7] Stone x100 [8] Wood x30\nFenmenex_Sorter_Collector, chest: (empty)"), out);
        assertTrue(out.contains("[Alice] 0 input, 1 output"), out);
        assertFalse(out.contains("Fenmenex_Sorter_Collector x"), out);
        assertEquals(60, stored(dir, 0, 0, 0, "Iron"));
    }

    @Test
    void damageIsRefusedToANonOwner() throws Exception {
        // The hub placed by the op belongs to them, so only the other player's hit is cancelled.
        String out = run(dir, "player Alice", "op Alice", "/gbs hub", "place 0 0 0", "player Bob", "hit 0 0 0",
                "player Alice", "hit 0 0 0");
        assertTrue(out.contains("You are Bob.\nHit cancelled.\nYou are Alice.\nHit landed."), out);
    }

    @Test
    void aDisabledRecipeIsCancelled() throws Exception {
        // Only the hopper recipe is switched off, so its craft is cancelled while the hub craft
        // succeeds for a player who is not op.
        config(dir, "{\"recipeHopperEnabled\": false}");
        String out = run(dir, "player Alice", "craft Fenmenex_Sorter_Hopper", "craft Fenmenex_Sorter_Hub", "inv");
        assertTrue(out.contains("Craft cancelled.\nCrafted Fenmenex_Sorter_Hub."), out);
        assertFalse(out.contains("Fenmenex_Sorter_Hopper x"), out);
    }
}
