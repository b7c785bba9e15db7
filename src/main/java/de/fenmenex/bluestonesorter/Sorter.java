/*
 * Keeps a registry of placed sorter blocks (inputs, outputs and hoppers) in CHESTS, keyed by world
 * and cell, where each entry holds its own slot-to-stack map that is saved as JSON next to a
 * config file. Event systems add entries on placement, guard them against other players on damage,
 * break and use, hand back contents when one is dismantled, and open two paged UIs for taking and
 * depositing items. A fixed-rate task sends each input or hopper to its world's thread: inputs
 * push items to nearby outputs that already hold the same item id, and hoppers pull from their
 * neighbours or from nearby ground items and push into the block below. Item maps are read and
 * changed under LOCK, any item move sets DIRTY, and the routing task turns DIRTY into a save at
 * most once every two seconds. init has to run first, because every file access goes through
 * PLUGIN and every limit comes from CONFIG.
 */
package de.fenmenex.bluestonesorter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Fenmenex Bluestone Sorter: INPUT ("Sorter Hub") + OUTPUT (the "Collector") + HOPPER (feeder that
 * pulls from adjacent inventories, or nearby ground items, and pushes into the block below it).
 * Items are routed from input to output chests by exact item id and distance;
 * each chest's slots stack up to {@code maxStackPerSlot}.
 */
public final class Sorter {

    /**
     * Placing an item with this id creates an input entry. depositOneSlot and UseSystem refuse to
     * store any of the three sorter ids, so sorter blocks never end up inside sorter storage.
     */
    static final String HUB_ITEM       = "Fenmenex_Sorter_Hub";        // input
    static final String COLLECTOR_ITEM = "Fenmenex_Sorter_Collector";   // output
    static final String HOPPER_ITEM    = "Fenmenex_Sorter_Hopper";      // auto input feeder
    /**
     * Euclidean distance measured from the centre of the hopper's cell (x+0.5, y+0.5, z+0.5) and
     * compared with <=, so a drop 10.5 blocks from the centre is still picked up.
     */
    static final double PICKUP_RADIUS = 10.5;   // hopper grabs dropped items within this of its cell

    /**
     * Set by init. loadConfig, load and save all resolve their paths through it inside try blocks,
     * so calling them before init does nothing instead of throwing.
     */
    static FenmenexBluestoneSorter PLUGIN;
    /**
     * Used for both config.json and sorter.json. Transient fields (sortKey, cursor) are skipped,
     * so they start fresh after every load.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // World-scoped chests at fixed cells.
    static final ConcurrentHashMap<String, ChestData> CHESTS = new ConcurrentHashMap<>();
    /**
     * The CHESTS map is concurrent, but each ChestData.items map is a plain HashMap. Code that
     * touches an item map synchronizes on this object; because Java monitors are reentrant,
     * addStack can be called while the lock is already held.
     */
    static final Object LOCK = new Object();

    /**
     * Null until startRoutingTask schedules the tick, and set back to null by shutdown, which lets
     * the task be started again.
     */
    static ScheduledFuture<?> ROUTE_TASK;
    /**
     * Set by any item move that does not save on the spot. routeTick saves and clears it,
     * debounced to at most one write every two seconds.
     */
    static volatile boolean DIRTY = false;
    /**
     * Time in milliseconds of the last debounced save. It starts at 0, so the first dirty tick
     * writes right away.
     */
    static volatile long LAST_SAVE = 0;

    /**
     * Tags that the deposit page puts on its slot buttons. resolveContainer maps them back to the
     * player's Storage or Backpack container; any other tag resolves to nothing.
     */
    static final String CT_STORAGE = "storage";
    static final String CT_BACKPACK = "backpack";

    // ---------------------------------------------------------------- config
    public static final class Config {
        /**
         * The check is inclusive: with radius 16, an output at offset (16, -3, 0) from the hub is
         * in range, and one at (17, 0, 0) is not.
         */
        public int radius = 16;                 // max hub->output distance (chebyshev)
        /**
         * When more outputs than this are in range, collectorsInRange keeps the nearest ones, with
         * coordinates breaking ties.
         */
        public int maxOutputsPerInput = 4;      // candidate outputs kept per hub
        /**
         * Slot keys used by addStack and drawn by the chest page run from 0 to chestSlots-1.
         * totalSlots clamps the count to at least 1.
         */
        public int chestSlots = 72;             // total item slots per chest
        /**
         * Read through chestSlotCap, which also clamps it to at least 1. Merging in addStack and
         * sortChest never pushes a slot above this value.
         */
        public int maxStackPerSlot = 99;        // max items per slot
        /**
         * One budget shared by every slot of a hub in a single tick: with 64, a hub holding 40
         * coal and 40 iron moves all 40 coal and 24 iron.
         */
        public int maxItemsPerCycle = 64;       // cap on items routed out of each hub per cycle
        /**
         * hopperTick applies this per adjacent source and again for the push below, so one tick
         * can pull up to five times this amount in total.
         */
        public int hopperItemsPerCycle = 1;     // cap on items a hopper moves per cycle
        /**
         * Read only when startRoutingTask schedules the task, so a new value takes effect after a
         * restart. loadConfig resets anything below 50 to 200.
         */
        public long cycleMillis = 200;          // routing-task interval
        /**
         * Boxed so a value written as null in the file can be told apart. loadConfig turns null
         * into TRUE, and CraftSystem treats only an explicit FALSE as disabled.
         */
        public Boolean recipeHubEnabled = Boolean.TRUE;
        public Boolean recipeCollectorEnabled = Boolean.TRUE;
        public Boolean recipeHopperEnabled = Boolean.TRUE;

        /**
         * Gives 1 for a zero or negative chestSlots, so slot loops and the UI grid always have at
         * least one slot.
         */
        int totalSlots() { return Math.max(1, chestSlots); }
    }
    /**
     * loadConfig swaps in a whole new object. Code that reads CONFIG several times in a row may
     * see fields from two different loads if a reload happens in between.
     */
    static Config CONFIG = new Config();

    // ---------------------------------------------------------------- models
    public static final class SerializedItem {
        /**
         * May be null in a loaded save file. deserialize returns null for such an entry, and
         * sortKey treats it as the empty string.
         */
        String itemId;
        int quantity;
        /**
         * stackable compares this and maxDurability with exact double equality, so stacks worn by
         * different amounts never share a slot.
         */
        double durability;
        double maxDurability;
        String metadataJson; // lossless ItemStack metadata; null when absent
        transient String sortKey; // cached sort key (lowercased id) — computed lazily, never persisted
        /**
         * Computed on first use by sortChest's comparator. sortChest resets it to null once the
         * item is placed, so a stale key is not reused on the next sort.
         */
        String sortKey() {
            if (sortKey == null) sortKey = itemId != null ? itemId.toLowerCase() : "";
            return sortKey;
        }
    }

    /**
     * One tracked sorter block at a fixed cell. hub marks an input, hopper marks a hopper, and
     * both false means an output. Its key in CHESTS is key(world, x, y, z) built from these same
     * fields.
     */
    public static final class ChestData {
        String world; int x, y, z; String owner; boolean hub, hopper;
        /**
         * Maps slot index to stack. Empty slots have no key, keys may have gaps, and addStack
         * fills the lowest free index first.
         */
        Map<Integer, SerializedItem> items = new HashMap<>();
        /**
         * Because it is transient it starts at 0 after every load. matching bumps it each time
         * several outputs tie for nearest.
         */
        transient int cursor; // round-robin tie-break cursor for output selection
        /**
         * Every entry that is neither input nor hopper counts as an output, including entries
         * loaded with both flags false.
         */
        boolean isOutput() { return !hub && !hopper; }
    }

    /**
     * Root object of sorter.json, shaped as {"chests": [ ... ]}. load rebuilds the map keys from
     * each entry's own coordinates.
     */
    public static final class SaveFile { List<ChestData> chests = new ArrayList<>(); }

    /**
     * For example, key("world", 1, 64, -3) gives "world:1:64:-3". Place, break, use and hopper
     * lookups all build keys this same way.
     */
    static String key(String world, int x, int y, int z) { return world + ":" + x + ":" + y + ":" + z; }
    /**
     * Chebyshev distance, the largest gap on any axis: blocks at (0,0,0) and (3,-7,2) are 7 apart.
     */
    static int dist(ChestData a, ChestData b) {
        return Math.max(Math.abs(a.x - b.x), Math.max(Math.abs(a.y - b.y), Math.abs(a.z - b.z)));
    }
    /**
     * A null owner means the block was placed without a player component; anyone may edit it. An
     * owned block needs a non-null PlayerRef whose UUID matches, or operator status.
     */
    static boolean canEdit(String owner, PlayerRef ref) {
        if (owner == null) return true;
        if (ref == null) return false;
        // If reading the UUID throws, the check falls through to the operator test and does not
        // deny outright.
        try { if (owner.equals(ref.getUuid().toString())) return true; } catch (Exception ignored) {}
        return FenmenexBluestoneSorter.isOp(ref);
    }
    /**
     * Per-slot stack limit used by addStack and sortChest, never below 1.
     */
    static int chestSlotCap() { return Math.max(1, CONFIG.maxStackPerSlot); }

    // ---------------------------------------------------------------- persistence
    static void init(FenmenexBluestoneSorter plugin) { PLUGIN = plugin; loadConfig(); load(); }
    /**
     * Synchronized so two reloads cannot interleave their reads, clamps and write-back.
     */
    static synchronized void loadConfig() {
        try {
            Path cfg = PLUGIN.getDataDirectory().resolve("config.json");
            if (Files.exists(cfg)) {
                // Fields missing from the file keep the defaults of a new Config, and any read or
                // parse error leaves the previous CONFIG and the file as they were.
                Config loaded = GSON.fromJson(new String(Files.readAllBytes(cfg)), Config.class);
                // Gson returns null for an empty file; in that case the current CONFIG stays, but
                // it still goes through the clamps and is written back.
                if (loaded != null) CONFIG = loaded;
            }
        } catch (Exception ignored) { return; }
        // Each non-positive value falls back to its default. For example, radius -5 becomes 16,
        // and cycleMillis 30 becomes 200 rather than 50.
        if (CONFIG.radius <= 0) CONFIG.radius = 16;
        if (CONFIG.maxOutputsPerInput <= 0) CONFIG.maxOutputsPerInput = 4;
        if (CONFIG.chestSlots <= 0) CONFIG.chestSlots = 72;
        if (CONFIG.maxStackPerSlot <= 0) CONFIG.maxStackPerSlot = 99;
        if (CONFIG.maxItemsPerCycle <= 0) CONFIG.maxItemsPerCycle = 64;
        if (CONFIG.hopperItemsPerCycle <= 0) CONFIG.hopperItemsPerCycle = 1;
        if (CONFIG.cycleMillis < 50) CONFIG.cycleMillis = 200;
        if (CONFIG.recipeHubEnabled == null) CONFIG.recipeHubEnabled = Boolean.TRUE;
        if (CONFIG.recipeCollectorEnabled == null) CONFIG.recipeCollectorEnabled = Boolean.TRUE;
        if (CONFIG.recipeHopperEnabled == null) CONFIG.recipeHopperEnabled = Boolean.TRUE;
        // The normalised config is written back unless the file could not be read, so defaults and
        // corrected values show up in the file.
        try { // re-write so new/missing fields appear
            // Creates the data directory on first run, so the write below does not fail on a fresh
            // install.
            Files.createDirectories(PLUGIN.getDataDirectory());
            Files.write(PLUGIN.getDataDirectory().resolve("config.json"), GSON.toJson(CONFIG).getBytes());
        } catch (Exception ignored) {}
    }
    /**
     * Replaces the registry from sorter.json. A missing file, or a file that parses to null,
     * leaves CHESTS as it was.
     */
    static void load() {
        try {
            Path f = PLUGIN.getDataDirectory().resolve("sorter.json");
            if (!Files.exists(f)) return;
            SaveFile sf = GSON.fromJson(new String(Files.readAllBytes(f)), SaveFile.class);
            if (sf == null || sf.chests == null) return;
            // Cleared only after a successful parse, so a file that fails to read does not wipe
            // entries already in memory.
            CHESTS.clear();
            for (ChestData c : sf.chests) {
                // Entries without a world are dropped, since the routing task and event handlers
                // look blocks up by world name.
                if (c == null || c.world == null) continue;
                // Ensures every entry has a map, so later code can iterate items without null
                // checks.
                if (c.items == null) c.items = new HashMap<>();
                // If two saved entries share a cell, the later one in the file replaces the
                // earlier.
                CHESTS.put(key(c.world, c.x, c.y, c.z), c);
            }
        } catch (Exception e) {
            // A save file that cannot be read is copied aside before the next save replaces it,
            // so the chests it holds are not lost.
            try { Path f = PLUGIN.getDataDirectory().resolve("sorter.json"); Files.copy(f, f.resolveSibling("sorter.json.broken"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }
    /**
     * Synchronized on the class, separately from LOCK. Concurrent callers queue here, so at most
     * one file write is in progress at a time.
     */
    static synchronized void save() {
        try {
            Files.createDirectories(PLUGIN.getDataDirectory());
            String json;
            // The JSON is built under LOCK so no item map changes mid-serialization. The file
            // write happens outside the lock to keep routing from waiting on disk; saves from
            // different threads take turns, so an older snapshot never lands after a newer one.
            synchronized (LOCK) {
                SaveFile sf = new SaveFile();
                // The live ChestData objects are serialized, not copies, which is why the
                // conversion to JSON has to stay inside LOCK.
                sf.chests.addAll(CHESTS.values());
                json = GSON.toJson(sf);
            }
            // Overwrites the whole file. Errors are swallowed, and this method does not touch
            // DIRTY; routeTick clears it after its own call.
            Files.write(PLUGIN.getDataDirectory().resolve("sorter.json"), json.getBytes());
        } catch (Exception ignored) {}
    }

    /**
     * cancel(false) lets a tick that is already running finish. The final save then runs whether
     * or not DIRTY is set.
     */
    static void shutdown() {
        try { if (ROUTE_TASK != null) { ROUTE_TASK.cancel(false); ROUTE_TASK = null; } } catch (Exception ignored) {}
        save();
    }

    // ---------------------------------------------------------------- item conversion
    // Snapshot the entire live ItemStack into a SerializedItem: durability and metadata.
    static SerializedItem serialize(ItemStack stack) {
        // Captures id, quantity, durability and metadata. A getter that throws leaves durability
        // 0, which deserialize reads as an item without durability.
        SerializedItem s = new SerializedItem();
        s.itemId = stack.getItemId();
        s.quantity = stack.getQuantity();
        try { s.durability = stack.getDurability(); } catch (Exception ignored) { s.durability = 0.0; }
        try { s.maxDurability = stack.getMaxDurability(); } catch (Exception ignored) { s.maxDurability = 0.0; }
        try {
            BsonDocument md = stack.getMetadata();
            // An empty metadata document is stored as null, so stackable treats empty and absent
            // metadata as equal.
            s.metadataJson = (md == null || md.isEmpty()) ? null : md.toJson();
        } catch (Exception ignored) { s.metadataJson = null; }
        return s;
    }

    static ItemStack deserialize(SerializedItem s, int quantity) {
        // Returns null for a missing source, a missing id or a non-positive quantity. Every caller
        // checks for null and skips that item.
        if (s == null || s.itemId == null || quantity <= 0) return null;
        try {
            BsonDocument meta = null;
            if (s.metadataJson != null && !s.metadataJson.isEmpty()) {
                // Metadata that cannot be parsed is dropped, and the item is still built without
                // it.
                try { meta = BsonDocument.parse(s.metadataJson); } catch (Exception ignored) { meta = null; }
            }
            // Use the exact (id, qty, durability, maxDurability, metadata) constructor so duplicated
            // items are identical to the source.
            if (s.maxDurability > 0.0) {
                // A positive maxDurability selects the constructor that restores wear; items
                // stored with 0 go through the plain metadata constructor below.
                return new ItemStack(s.itemId, quantity, s.durability, s.maxDurability, meta);
            }
            return new ItemStack(s.itemId, quantity, meta);
        } catch (Exception e) {
            // If the constructors above throw, the item is rebuilt from id and quantity alone,
            // losing durability and metadata, and null is returned only if even that fails.
            try { return new ItemStack(s.itemId, quantity); } catch (Exception ignored) { return null; }
        }
    }

    /** A single-item copy of {@code s} (quantity forced to 1), for per-unit accounting. */
    static SerializedItem oneOf(SerializedItem s) {
        // A new object, so lowering this copy's quantity inside addStack never changes the stack
        // it came from.
        SerializedItem u = new SerializedItem();
        u.itemId = s.itemId; u.quantity = 1;
        u.durability = s.durability; u.maxDurability = s.maxDurability; u.metadataJson = s.metadataJson;
        return u;
    }

    /** True when two stored items may share one slot: same id AND same durability AND same metadata. */
    static boolean stackable(SerializedItem a, SerializedItem b) {
        // Null never stacks. Id, both durability values and the metadata string must all match;
        // stackable and containsId differ here, since containsId looks only at the id.
        if (a == null || b == null) return false;
        if (!eq(a.itemId, b.itemId)) return false;
        if (a.durability != b.durability) return false;
        if (a.maxDurability != b.maxDurability) return false;
        return eq(a.metadataJson, b.metadataJson);
    }
    /**
     * Null-safe equality: two nulls are equal, and null is never equal to a value.
     */
    static boolean eq(Object a, Object b) { return a == null ? b == null : a.equals(b); }

    // ---------------------------------------------------------------- chest storage helpers
    /** Add a source item-set into a chest, stack-capped. Returns the quantity that did not fit. */
    static int addStack(ChestData chest, SerializedItem src) {
        // src is consumed: its quantity is lowered in place as units are stored, and what is left
        // in it equals the returned overflow.
        if (src == null || src.quantity <= 0) return 0;
        // Read before the lock; the same cap applies to topping up old stacks and to filling new
        // slots.
        int cap = chestSlotCap();
        synchronized (LOCK) {
            // 1) top up matching stacks
            for (SerializedItem s : chest.items.values()) {
                // Existing stacks are topped up first in map iteration order, and only then are
                // empty slots opened, so partly filled stacks are used before new slots.
                if (!stackable(s, src)) continue;
                // With cap 99 and a stack of 90, room is 9; a full stack gives room 0 and is
                // skipped.
                int room = cap - s.quantity;
                if (room <= 0) continue;
                int put = Math.min(room, src.quantity);
                s.quantity += put; src.quantity -= put;
                if (src.quantity <= 0) return 0;
            }
            // 2) spill into empty slots
            int total = CONFIG.totalSlots();
            // Fills free indices from 0 upward. With cap 99, 250 units left and slots 3 and 5 free
            // in a 6-slot chest, slot 3 gets 99, slot 5 gets 99, and 52 are returned as overflow.
            for (int slot = 0; slot < total && src.quantity > 0; slot++) {
                if (chest.items.containsKey(slot)) continue;
                SerializedItem n = new SerializedItem();
                // Attributes are copied into a new object so each slot owns its own stack and src
                // only keeps the remaining count.
                n.itemId = src.itemId; n.durability = src.durability; n.maxDurability = src.maxDurability; n.metadataJson = src.metadataJson;
                int put = Math.min(cap, src.quantity);
                n.quantity = put; src.quantity -= put;
                chest.items.put(slot, n);
            }
        }
        // 0 means everything fitted. Callers subtract this from the amount they offered to know
        // how much to remove from the source.
        return src.quantity;
    }

    /**
     * Matches on id alone under LOCK. matching uses it, so an output receives an item id only once
     * it already holds some stack of that id; an empty output never receives routed items.
     */
    static boolean containsId(ChestData chest, String itemId) {
        synchronized (LOCK) {
            for (SerializedItem s : chest.items.values()) {
                if (s != null && itemId.equals(s.itemId)) return true;
            }
            return false;
        }
    }

    /** Take up to {@code maxQty} from a slot (0 or less = whole stack) and give it to the player. */
    static boolean takeSlot(ChestData chest, int slot, int maxQty, Player player,
                            Ref<EntityStore> ref, Store<EntityStore> store) {
        // The amount is fixed under LOCK, the item is handed over outside the lock, and the lock
        // is taken again to subtract only what the player actually received.
        int takeQty;
        SerializedItem src;
        synchronized (LOCK) {
            SerializedItem item = chest.items.get(slot);
            if (item == null) return false;
            // A leftover zero-quantity entry is removed here, so the UI no longer offers it.
            if (item.quantity <= 0) { chest.items.remove(slot); return false; }
            // maxQty 0 or less takes the whole stack; maxQty 10 on a stack of 4 takes 4.
            takeQty = maxQty <= 0 ? item.quantity : Math.min(maxQty, item.quantity);
            if (takeQty <= 0) return false;
            src = new SerializedItem();
            src.itemId = item.itemId; src.quantity = takeQty;
            src.durability = item.durability; src.maxDurability = item.maxDurability; src.metadataJson = item.metadataJson;
        }
        ItemStack stack = deserialize(src, takeQty);
        // The slot is left untouched when the item cannot be rebuilt, so nothing is counted as
        // taken.
        if (stack == null || stack.isEmpty()) return false; // never record an unsupported item as a full take
        try {
            // Called without LOCK held, so a slow inventory update does not block the routing
            // task.
            ItemStackTransaction tx = Player.giveItem(stack, ref, store);
            // A null transaction is treated as if the whole stack came back as remainder, so
            // nothing is taken.
            ItemStack rem = tx != null ? tx.getRemainder() : stack;
            int remainder = rem == null || rem.isEmpty() ? 0 : rem.getQuantity();
            // Taking 64 with a remainder of 14 takes 50; the slot then drops by 50 and keeps 14.
            int actuallyTaken = takeQty - remainder;
            synchronized (LOCK) {
                // Looked up again, because routing or another take may have changed or removed the
                // slot between the two locked blocks.
                SerializedItem cur = chest.items.get(slot);
                if (cur != null) {
                    cur.quantity -= actuallyTaken;
                    if (cur.quantity <= 0) chest.items.remove(slot);
                }
            }
            // Only flags a change; the chest page saves on dismiss and the routing task saves on
            // its next debounced tick.
            if (actuallyTaken > 0) DIRTY = true;
            return actuallyTaken > 0;
        } catch (Exception e) { return false; }
    }

    // ---------------------------------------------------------------- deposit
    /** Move ONE slot's item-set into a chest; returns true if anything was consumed. */
    static boolean depositOneSlot(ChestData chest, ItemContainer c, short s) {
        // Moves as much of one player or native slot as fits into the chest, and removes from the
        // source only what was stored.
        try {
            ItemStack cur = c.getItemStack(s);
            if (cur == null || cur.isEmpty()) return false;
            String id = cur.getItemId();
            if (id == null) return false;
            // Checked before serializing, so a stack of sorter blocks stays where it is.
            if (HUB_ITEM.equals(id) || COLLECTOR_ITEM.equals(id) || HOPPER_ITEM.equals(id)) return false; // never store Sorter blocks
            SerializedItem ser = serialize(cur);
            int total = cur.getQuantity();
            // ser is consumed by addStack, which is why the stored count is taken from total minus
            // overflow and not from ser.quantity.
            int overflow = addStack(chest, ser);
            int stored = total - overflow;
            if (stored <= 0) return false; // chest full for this stack
            // With 64 in the slot and room for 40, 40 are removed and 24 stay in the player's
            // slot.
            c.removeItemStackFromSlot(s, stored);
            DIRTY = true;
            return true;
        } catch (Exception ignored) { return false; }
    }

    /** Resolve a player inventory container by the type the UI sent. */
    static ItemContainer resolveContainer(Player player, String containerType) {
        // Only the two tags from the deposit page resolve; null or any other string gives null,
        // and the deposit is skipped.
        if (player == null || containerType == null) return null;
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return null;
            if (CT_STORAGE.equals(containerType)) return inv.getStorage();
            if (CT_BACKPACK.equals(containerType)) return inv.getBackpack();
        } catch (Exception ignored) {}
        return null;
    }

    /** Deposit a single clicked slot from the named player container into the chest. */
    static boolean depositSlot(ChestData chest, Player player, String containerType, short slot) {
        // Saves right away on success instead of waiting for the debounced save.
        ItemContainer c = resolveContainer(player, containerType);
        if (c == null) return false;
        boolean moved = depositOneSlot(chest, c, slot);
        if (moved) save();
        return moved;
    }

    /**
     * Deposit every stack from the selected player containers (Storage and/or Backpack) into the
     * chest. Returns the number of slots that deposited anything.
     */
    static int depositContainers(ChestData chest, Player player, boolean storage, boolean backpack) {
        // Counts slots that deposited anything, not items: three partly stored slots count 3.
        int movedSlots = 0;
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return 0;
            List<ItemContainer> containers = new ArrayList<>();
            // Each getter has its own try, so a failure reading Storage still lets the Backpack be
            // deposited, and the other way round.
            if (storage) { try { ItemContainer s = inv.getStorage(); if (s != null) containers.add(s); } catch (Exception ignored) {} }
            if (backpack) { try { ItemContainer b = inv.getBackpack(); if (b != null) containers.add(b); } catch (Exception ignored) {} }
            for (ItemContainer c : containers) {
                short slots = 0;
                // If the capacity cannot be read, slots stays 0 and that container is skipped.
                try { slots = c.getCapacity(); } catch (Exception ignored) {}
                for (short s = 0; s < slots; s++) {
                    if (depositOneSlot(chest, c, s)) { movedSlots++; }
                }
            }
        } catch (Exception ignored) {}
        // One save for the whole batch instead of one per slot.
        if (movedSlots > 0) save();
        return movedSlots;
    }

    // ---------------------------------------------------------------- sorting
    /** Sort one chest in place: merge stackable items (capped) then order by id ascending. */
    static void sortChest(ChestData chest) {
        // Done under LOCK throughout, so routing never sees the chest half rebuilt.
        synchronized (LOCK) {
            if (chest.items.isEmpty()) return;
            List<SerializedItem> items = new ArrayList<>(chest.items.values());
            // The old objects are reused in the new map; the list holds the only references while
            // the map is empty.
            chest.items.clear();

            int cap = chestSlotCap();
            List<SerializedItem> merged = new ArrayList<>();
            outer:
            for (SerializedItem src : items) {
                // Entries with no quantity are dropped, which frees their slots.
                if (src.quantity <= 0) continue;
                for (SerializedItem x : merged) {
                    // Tops up stacks already kept: with cap 99 and two matching stacks of 60 and
                    // 70, the first becomes 99 and the second keeps 31.
                    if (stackable(x, src) && x.quantity < cap) {
                        int room = cap - x.quantity;
                        int put = Math.min(room, src.quantity);
                        x.quantity += put; src.quantity -= put;
                        if (src.quantity <= 0) continue outer;
                    }
                }
                // A stack only partly merged is kept with its remaining count as a new entry.
                merged.add(src);
            }
            // Orders by lowercased id. List.sort is stable, so stacks of the same id keep the
            // order they had after merging.
            merged.sort(Comparator.comparing(SerializedItem::sortKey));
            // Rewrites keys as 0 to n-1, which compacts the chest; gaps left by taken slots
            // disappear.
            for (int i = 0; i < merged.size(); i++) {
                SerializedItem x = merged.get(i);
                // Resets the cached key so the next sort computes it from the current id.
                if (x.quantity > 0) { x.sortKey = null; chest.items.put(i, x); }
            }
        }
    }

    // ---------------------------------------------------------------- routing task

    /** Start the periodic routing task. Idempotent. */
    static void startRoutingTask() {
        // The null check is the only guard; the method is not synchronized, so callers start it
        // from a single place.
        if (ROUTE_TASK != null) return;
        // The first tick runs one period after scheduling, and ticks repeat at that fixed rate on
        // the server's shared executor.
        ROUTE_TASK = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                Sorter::routeTick, CONFIG.cycleMillis, CONFIG.cycleMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the executor thread and only schedules work: each input or hopper is handed to its
     * own world's thread through world.execute, where block and entity access happens.
     */
    private static void routeTick() {
        try {
            if (!CHESTS.isEmpty()) {
                for (ChestData hub : CHESTS.values()) {
                    // Outputs never act on their own; they only receive items from inputs and
                    // hoppers.
                    if (!hub.hub && !hub.hopper) continue;
                    World world;
                    try { world = Universe.get().getWorld(hub.world); } catch (Exception e) { continue; }
                    // Worlds with no players are skipped, so nothing routes there until someone
                    // joins. If the player count cannot be read, the world is still processed.
                    try { if (world == null || world.getPlayerCount() <= 0) continue; } catch (Exception ignored) {}
                    try { world.execute(() -> { try {
                        // Hoppers take the hopper path even when the hub flag is also set.
                        if (hub.hopper) hopperTick(world, hub); else routeHub(world, hub);
                    } catch (Exception ignored) {} }); } catch (Exception ignored) {}
                }
            }
            // Debounced save — only writes when something changed.
            long now = System.currentTimeMillis();
            // With DIRTY set and the last save 2500 ms ago, this saves and resets; changes made
            // within 2000 ms of a save wait for a later tick.
            if (DIRTY && now - LAST_SAVE > 2_000) { save(); DIRTY = false; LAST_SAVE = now; }
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the world thread: pulls the native container of the input block into its stored
     * slots, then sends each stored slot to matching outputs within the cycle budget.
     */
    private static void routeHub(World world, ChestData hub) {
        // Drain a closed input chest so manually-added items are routed too.
        ItemContainerBlock comp = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, hub.x, hub.y, hub.z);
        if (comp != null) {
            try {
                // Only while no window is open on the block, so a player's open view of its
                // container is not changed under them.
                if (comp.getWindows().isEmpty()) {
                    ItemContainer c = comp.getItemContainer();
                    if (c != null) {
                        short total = c.getCapacity();
                        // Each native slot goes through depositOneSlot, so sorter blocks stay in
                        // the native container and anything that does not fit stays too.
                        for (short s = 0; s < total; s++) depositOneSlot(hub, c, s);
                    }
                }
            } catch (Exception e) {}
        }

        // Snapshot keys so we don't hold the lock while mutating the map.
        List<Integer> orderedSlots; synchronized (LOCK) {
            // Nothing stored means no outputs need to be looked up.
            if (hub.items.isEmpty()) return;
            // Slot keys are snapshot here, and each slot is looked up again under LOCK before it
            // is used, since it may have changed in between.
            orderedSlots = new ArrayList<>(hub.items.keySet());
        }
        // The range and owner filter runs once per tick; only the id match runs per slot.
        List<ChestData> collectors = collectorsInRange(hub); if (collectors.isEmpty()) return;
        // This budget is shared across every slot below and only goes down by units actually
        // moved.
        int remainingBudget = CONFIG.maxItemsPerCycle; // hard ceiling on items routed out per cycle

        for (Integer slot : orderedSlots) {
            if (remainingBudget <= 0) break;
            String itemId; int hubQty;
            synchronized (LOCK) {
                SerializedItem cur = hub.items.get(slot);
                // A slot emptied since the snapshot is skipped; continue here leaves the
                // synchronized block normally.
                if (cur == null || cur.quantity <= 0) continue;
                itemId = cur.itemId; hubQty = cur.quantity;
            }
            // Candidates come back nearest first, with ties rotated by the hub's cursor.
            List<ChestData> candidates = matching(collectors, hub, itemId); if (candidates.isEmpty()) continue;

            // With a budget of 64 and 20 units in the slot, want is 20 and 44 remain for later
            // slots.
            int want = Math.min(hubQty, remainingBudget); // throttle this slot by the remaining budget
            int moved = 0;
            for (ChestData out : candidates) {
                if (moved >= want) break;
                SerializedItem src;
                synchronized (LOCK) {
                    SerializedItem cur = hub.items.get(slot);
                    if (cur == null) break;
                    // The offer is only what is still wanted, so later outputs receive just the
                    // rest.
                    src = new SerializedItem(); src.itemId = cur.itemId; src.quantity = want - moved;
                    src.durability = cur.durability; src.maxDurability = cur.maxDurability; src.metadataJson = cur.metadataJson;
                }
                int overflow = addStack(out, src);
                // With want 20 and the first output having room for 12 (overflow 8), moved is 12
                // and the next output is offered 8.
                moved += (want - moved) - overflow;
            }
            if (moved > 0) {
                remainingBudget -= moved;
                synchronized (LOCK) {
                    SerializedItem cur = hub.items.get(slot);
                    // Removes from the hub only what the outputs accepted; a slot that reaches
                    // zero is dropped.
                    if (cur != null) { cur.quantity -= moved; if (cur.quantity <= 0) hub.items.remove(slot); }
                }
                DIRTY = true;
            }
        }
    }

    /**
     * An output qualifies when it is in the same world, has the same owner (two unowned blocks
     * match), and lies within radius. The list is cut to maxOutputsPerInput only when longer.
     */
    private static List<ChestData> collectorsInRange(ChestData hub) {
        List<ChestData> out = new ArrayList<>();
        for (ChestData c : CHESTS.values()) {
            if (!c.isOutput()) continue;
            if (!hub.world.equals(c.world)) continue;
            if (!eq(hub.owner, c.owner)) continue;
            if (dist(hub, c) > CONFIG.radius) continue;
            out.add(c);
        }
        if (out.size() > CONFIG.maxOutputsPerInput) {
            // Distance first, then x, y and z, so the same outputs are kept every tick when some
            // must be dropped.
            out.sort(Comparator
                    .comparingInt((ChestData o) -> dist(hub, o))
                    .thenComparingInt(o -> o.x)
                    .thenComparingInt(o -> o.y)
                    .thenComparingInt(o -> o.z));
            // Copied, so the returned list does not depend on the sorted list behind it.
            out = new ArrayList<>(out.subList(0, CONFIG.maxOutputsPerInput));
        }
        return out;
    }

    /**
     * Keeps only outputs that already hold itemId, nearest first. When several share the nearest
     * distance, the hub's cursor rotates which one is tried first.
     */
    private static List<ChestData> matching(List<ChestData> collectors, ChestData hub, String itemId) {
        List<ChestData> out = new ArrayList<>();
        for (ChestData c : collectors) if (containsId(c, itemId)) out.add(c);
        if (out.size() > 1) {
            out.sort((a, b) -> Integer.compare(dist(hub, a), dist(hub, b)));
            // Counts how many entries share the smallest distance: distances 3, 3, 3, 5 give tie
            // 3.
            int bestDist = dist(hub, out.get(0)); int tie = 0;
            while (tie < out.size() && dist(hub, out.get(tie)) == bestDist) tie++;
            if (tie > 1) {
                // With tie 3 and cursor 4, rotate is 1, so order a, b, c becomes b, c, a, and the
                // farther outputs stay behind them. floorMod keeps the result non-negative even
                // after the cursor overflows.
                int rotate = Math.floorMod(hub.cursor++, tie);
                Collections.rotate(out.subList(0, tie), -rotate);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- hopper routing
    private static final int[][] HOPPER_INPUTS = {{0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Hopper auto-routing. Each tick, up to {@code hopperItemsPerCycle} items are pulled from each
     * adjacent inventory (above and the four sides), or from ground items in its radius when there
     * is none, then up to the same amount is pushed into the inventory directly BELOW it.
     */
    private static void hopperTick(World world, ChestData hopper) {
        // Never below 1, even though loadConfig already resets non-positive values.
        int budget = Math.max(1, CONFIG.hopperItemsPerCycle);

        // ---- 1) PULL: from inventories above/adjacent, else from ground items inside the radius.
        boolean blockSource = false;
        // Checks the cell above and the four sides; the cell below is only ever a push target.
        for (int[] o : HOPPER_INPUTS) {
            int x = hopper.x + o[0], y = hopper.y + o[1], z = hopper.z + o[2];
            // A tracked sorter block is read through its stored slots, not through its native
            // container.
            ChestData src = CHESTS.get(key(hopper.world, x, y, z));
            if (src != null && src != hopper) {
                blockSource = true;
                // Sorter blocks feed a hopper only when the owners match; a block of another owner
                // still counts as a source and so blocks ground pickup.
                if (eq(hopper.owner, src.owner)) {
                    // Moves one unit per step and stops at the first step that moves nothing, so
                    // at most budget units come from this source.
                    for (int i = 0; i < budget && moveOneStoreToStore(src, hopper); i++) { }
                }
            } else {
                // Any other block with an item container is used only while nobody has it open.
                ItemContainerBlock c = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, x, y, z);
                if (c != null) {
                    blockSource = true;
                    try {
                        if (c.getWindows().isEmpty()) {
                            SimpleItemContainer ic = c.getItemContainer();
                            if (ic != null) {
                                for (int i = 0; i < budget && moveOneNativeToStore(ic, hopper); i++) { }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        // Ground items only when no adjacent inventory feeds the hopper — it scoops what lies in its radius.
        if (!blockSource) pickupNearbyItems(world, hopper, budget);

        // ---- 2) PUSH: into the thing directly below — a sorter chest or a normal container.
        ChestData below = CHESTS.get(key(hopper.world, hopper.x, hopper.y - 1, hopper.z));
        // Push target: the tracked block below, if any, otherwise a native container below.
        if (below != null) {
            // Pushes only to a sorter block with the same owner; otherwise the items stay in the
            // hopper.
            if (eq(hopper.owner, below.owner)) {
                for (int i = 0; i < budget && moveOneStoreToStore(hopper, below); i++) { }
            }
        } else {
            // A native container below receives items only while no window is open on it.
            ItemContainerBlock c = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, hopper.x, hopper.y - 1, hopper.z);
            if (c != null) {
                try {
                    if (c.getWindows().isEmpty()) {
                        SimpleItemContainer ic = c.getItemContainer();
                        if (ic != null) {
                            // One unit per step, up to budget, ending early when the target
                            // refuses.
                            for (int i = 0; i < budget && moveOneStoreToNative(hopper, ic); i++) { }
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /** store -> store : move up to one item between two sorter chests. */
    private static boolean moveOneStoreToStore(ChestData src, ChestData dst) {
        // Runs entirely under LOCK; the nested addStack takes the same monitor again, which Java
        // allows.
        synchronized (LOCK) {
            List<Integer> keys = new ArrayList<>(src.items.keySet());
            for (Integer k : keys) {
                SerializedItem s = src.items.get(k);
                if (s == null || s.quantity <= 0) continue;
                // Offers a one-unit copy. A non-zero return means the target had no room, so this
                // stack is left alone and the next one is tried.
                if (addStack(dst, oneOf(s)) != 0) continue; // target full — don't lose the item
                // Removed from the source only after the target took it, so a full target never
                // loses the unit.
                s.quantity -= 1;
                if (s.quantity <= 0) src.items.remove(k);
                DIRTY = true;
                return true;
            }
        }
        return false;
    }

    /** native -> store : move one item of the first movable stack into the sorter chest. */
    private static boolean moveOneNativeToStore(ItemContainer c, ChestData dst) {
        // Scans the native container in slot order and moves the first unit that fits; a full
        // sorter chest ends the scan without change.
        short total = c.getCapacity();
        for (short s = 0; s < total; s++) {
            ItemStack cur = c.getItemStack(s);
            // Empty slots and stacks the item system reports as invalid are skipped.
            if (cur == null || cur.isEmpty() || !cur.isValid()) continue;
            // serialize copies the whole quantity, so it is set to 1 to offer exactly one unit.
            SerializedItem ser = serialize(cur); ser.quantity = 1;
            if (addStack(dst, ser) != 0) continue; // chest full for this item
            // Writes back a copy one smaller, or clears the slot when it held only one.
            if (cur.getQuantity() > 1) c.setItemStackForSlot(s, cur.withQuantity(cur.getQuantity() - 1));
            else c.removeItemStackFromSlot(s);
            DIRTY = true;
            return true;
        }
        return false;
    }

    /** store -> native : move one stored item into the target inventory. */
    private static boolean moveOneStoreToNative(ChestData src, ItemContainer target) {
        // Holds LOCK while trying each stored stack against the native container.
        synchronized (LOCK) {
            List<Integer> keys = new ArrayList<>(src.items.keySet());
            for (Integer k : keys) {
                SerializedItem s = src.items.get(k);
                if (s == null || s.quantity <= 0) continue;
                // A stack that cannot be rebuilt is skipped, and its stored count is kept.
                ItemStack one = deserialize(s, 1); if (one == null) continue; // never delete an item the target can't accept
                try {
                    // Tested first so a refusal moves on to the next stack without changing
                    // anything.
                    if (!target.canAddItemStack(one, false, true)) continue; // target full
                    ItemStackTransaction tx = target.addItemStack(one);
                    // Only a successful transaction lowers the stored count.
                    if (tx == null || !tx.succeeded()) continue;
                    s.quantity -= 1;
                    if (s.quantity <= 0) src.items.remove(k);
                    DIRTY = true;
                    return true;
                } catch (Exception ignored) { }
            }
        }
        return false;
    }

    /** Scoop dropped items inside the radius, nearest first, directly into a hopper's chest. */
    private static void pickupNearbyItems(World world, ChestData hopper, int max) {
        // Collects pickable ground items within PICKUP_RADIUS, then stores them nearest first into
        // the hopper's slots.
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            ComponentType<EntityStore, ItemComponent> itemType = ItemComponent.getComponentType();
            ComponentType<EntityStore, TransformComponent> tfType = TransformComponent.getComponentType();
            // Measured from the centre of the block, not its corner.
            Vector3d center = new Vector3d(hopper.x + 0.5, hopper.y + 0.5, hopper.z + 0.5);
            Query<EntityStore> query = Query.and(itemType, tfType);
            List<Object[]> found = new ArrayList<>();
            // Gathers matches first and acts only after the scan, so entities are not removed
            // while chunks are being walked.
            store.forEachChunk(query, (chunk, buf) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    ItemComponent ic = chunk.getComponent(i, itemType);
                    if (ic == null || !ic.canPickUp()) continue;
                    ItemStack is = ic.getItemStack();
                    if (is == null || is.isEmpty()) continue;
                    TransformComponent tf = chunk.getComponent(i, tfType);
                    if (tf == null) continue;
                    double d = center.distance(tf.getPosition());
                    // Each match holds distance, entity reference and stack.
                    if (d <= PICKUP_RADIUS) found.add(new Object[]{ d, chunk.getReferenceTo(i), is });
                }
            });
            // Nearest first, so a tight budget takes the closest drops.
            found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));

            int count = 0;
            for (Object[] e : found) {
                // The limit counts picked entities, not units: with max 1 and a nearest drop of
                // 30, up to 30 units are stored in one tick.
                if (count >= max) return;
                Ref<EntityStore> ref = (Ref<EntityStore>) e[1];
                ItemStack is = (ItemStack) e[2];
                int before = is.getQuantity();
                // Offers the full drop; overflow is what the hopper could not hold.
                int overflow = addStack(hopper, serialize(is));
                int stored = before - overflow;
                if (stored <= 0) continue;
                // A drop stored in full is removed. A partial one stays on the ground with its
                // stack shrunk to what did not fit, e.g. 30 offered and 20 stored leaves 10.
                if (stored >= before) store.removeEntity(ref, RemoveReason.REMOVE);
                else {
                    ItemComponent ic = store.getComponent(ref, itemType);
                    if (ic != null) ic.setItemStack(is.withQuantity(before - stored));
                }
                DIRTY = true; count++;
            }
        } catch (Exception ignored) { }
    }

    // ---------------------------------------------------------------- event systems
    /** Track a Sorter Hub/Collector/Hopper placed by a player. */
    public static final class PlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PlaceSystem() { super(PlaceBlockEvent.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        /**
         * Registers a new entry when the held item is one of the three sorter ids, recording the
         * placer's UUID as owner. An existing entry at the same cell is replaced, and the registry
         * is saved at once.
         */
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                                     @Nonnull PlaceBlockEvent event) {
            try {
                // A cancelled placement creates no entry, so the registry does not list a block
                // that was never placed.
                if (event.isCancelled()) return; // another system may have already denied it
                ItemStack held = event.getItemInHand();
                if (held == null) return;
                String id = held.getItemId();
                boolean hub = HUB_ITEM.equals(id);
                boolean collector = COLLECTOR_ITEM.equals(id);
                boolean hopper = HOPPER_ITEM.equals(id);
                if (!hub && !collector && !hopper) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                Vector3i target = event.getTargetBlock();
                // Stays null when the placing entity has no PlayerRef, which makes the block
                // editable by anyone under canEdit.
                String owner = null;
                try { PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
                      if (pr != null && pr.getUuid() != null) owner = pr.getUuid().toString(); } catch (Exception ignored) {}
                ChestData data = new ChestData();
                data.world = world.getName(); data.x = target.x; data.y = target.y; data.z = target.z;
                data.owner = owner; data.hub = hub; data.hopper = hopper;
                CHESTS.put(key(data.world, data.x, data.y, data.z), data);
                save();
            } catch (Exception ignored) {}
        }
    }

    /** Give back the block and its contents, and remove the tracker, when one is broken. */
    public static final class BreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public BreakSystem() { super(BreakBlockEvent.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        /**
         * For a tracked block: checks ownership, cancels the normal break, drops the entry and
         * saves, then on the world thread clears the block and gives its contents and the block
         * item to the breaker.
         */
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                                     @Nonnull BreakBlockEvent event) {
            try {
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                Vector3i t = event.getTargetBlock();
                String k = key(world.getName(), t.x, t.y, t.z);
                ChestData data = CHESTS.get(k);
                // Untracked blocks break normally.
                if (data == null) return;

                // Owner-only removal: a non-owner can't break (and so can't steal+wipe) a chest.
                if (event.isCancelled()) return; // another plugin/system already denied — do nothing
                PlayerRef breaker = chunk.getComponent(index, PlayerRef.getComponentType());
                // Non-owners get the break cancelled and a message, and the stored items stay.
                if (!canEdit(data.owner, breaker)) {
                    event.setCancelled(true);
                    if (breaker != null) { try { breaker.sendMessage(Message.raw("This block belongs to someone else.")); } catch (Exception ignored) {} }
                    return;
                }
                // The default break is cancelled so its drops do not duplicate the items given
                // back below.
                event.setCancelled(true); // we break + drop it ourselves

                // The block item to return matches the block type, chosen in the same order as
                // hopperTick: hub first, then hopper.
                String chestItem = data.hub ? HUB_ITEM : data.hopper ? HOPPER_ITEM : COLLECTOR_ITEM;
                boolean hub = data.hub;
                int x = t.x, y = t.y, z = t.z;
                Player player = chunk.getComponent(index, Player.getComponentType());
                Ref<EntityStore> playerRef = chunk.getReferenceTo(index);

                // Snapshot stored items and remove the tracker entry now.
                List<SerializedItem> stored = new ArrayList<>();
                // Keeps references to the stored stacks; their quantities are used as they stand
                // when the world task runs.
                synchronized (LOCK) {
                    for (SerializedItem s : data.items.values()) if (s != null && s.quantity > 0) stored.add(s);
                }
                // Removed and saved before the world task runs, so the routing task stops using
                // this block straight away.
                CHESTS.remove(k); save();

                // Block mutation + give run on the world thread, after the event resolves.
                world.execute(() -> {
                    // Builds the list of item stacks to give back, starting from the stored slots.
                    List<ItemStack> drops = new ArrayList<>();
                    // Stored stacks that cannot be rebuilt are left out.
                    for (SerializedItem s : stored) { ItemStack ist = deserialize(s, s.quantity); if (ist != null && !ist.isEmpty()) drops.add(ist); }
                    // Native container contents matter for the INPUT chest; read them before removal.
                    if (hub) {
                        // Only inputs have their native container read; routeHub fills it from
                        // players and drains it into stored slots.
                        try {
                            ItemContainerBlock icb = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, x, y, z);
                            if (icb != null) {
                                ItemContainer ic = icb.getItemContainer();
                                if (ic != null) {
                                    short total = ic.getCapacity();
                                    for (short s = 0; s < total; s++) {
                                        ItemStack cur = ic.getItemStack(s);
                                        if (cur != null && !cur.isEmpty()) drops.add(cur);
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                    // Clears the cell before handing items out; the block is placed back below if
                    // anything was not handed out.
                    try { WorldBlocks.setBlock(world, x, y, z, "Empty"); } catch (Exception e) {}
                    // When the breaker has no Player component, nothing is given, and the block
                    // and entry stay removed.
                    if (player != null) {
                        // What does not fit in the player's inventory stays in the chest, which is
                        // put back with it, just as takeSlot keeps what the player did not receive.
                        // The chest's own item is given only once all its contents were.
                        data.items = new HashMap<>();
                        // Each leftover from a full inventory goes back into the fresh map through
                        // addStack, up to the chest's slot and stack limits.
                        for (ItemStack ist : drops) { try { ItemStack rem = Player.giveItem(ist, playerRef, store).getRemainder(); if (rem != null && !rem.isEmpty()) addStack(data, serialize(rem)); } catch (Exception ignored) {} }
                        ItemStack left = null;
                        // The block item is offered only when every content item was given.
                        if (data.items.isEmpty()) { try { left = Player.giveItem(new ItemStack(chestItem, 1), playerRef, store).getRemainder(); } catch (Exception ignored) {} }
                        // If anything stayed behind, or the block item itself did not fit, the
                        // block and its entry are put back and saved, so the player can break it
                        // again later.
                        if (!data.items.isEmpty() || (left != null && !left.isEmpty())) { WorldBlocks.setBlock(world, x, y, z, chestItem); CHESTS.put(k, data); save(); }
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /** Cancel damage on a tracked chest by anyone but the owner. */
    public static final class DamageSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        public DamageSystem() { super(DamageBlockEvent.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        /**
         * Cancels damage on a tracked block unless canEdit allows the attacker; untracked blocks
         * are not touched.
         */
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                                     @Nonnull DamageBlockEvent event) {
            try {
                if (event.isCancelled()) return; // another system may have already denied it
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                Vector3i t = event.getTargetBlock();
                if (t == null) return;
                ChestData data = CHESTS.get(key(world.getName(), t.x, t.y, t.z));
                if (data == null) return;
                PlayerRef attacker = chunk.getComponent(index, PlayerRef.getComponentType());
                // A damaging entity without PlayerRef is treated like a stranger on owned blocks
                // and allowed on unowned ones.
                if (!canEdit(data.owner, attacker)) event.setCancelled(true);
            } catch (Exception ignored) {}
        }
    }

    /** Intercept right-click on a tracked chest: open the paged UI instead of raw container. */
    public static final class UseSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public UseSystem() { super(UseBlockEvent.Pre.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        /**
         * For a tracked block, always cancels the normal use. Owners holding a regular item store
         * that stack directly; an empty hand or a held sorter block opens the chest page instead.
         */
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                                     @Nonnull UseBlockEvent.Pre event) {
            try {
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                Vector3i t = event.getTargetBlock();
                String k = key(world.getName(), t.x, t.y, t.z);
                ChestData data = CHESTS.get(k);
                if (data == null) return;

                // Ownership: a non-owner can neither open nor deposit into the chest.
                PlayerRef useRef = chunk.getComponent(index, PlayerRef.getComponentType());
                // Non-owners are refused with a message and neither see nor change the contents.
                if (!canEdit(data.owner, useRef)) {
                    event.setCancelled(true);
                    if (useRef != null) { try { useRef.sendMessage(Message.raw("This block belongs to someone else.")); } catch (Exception ignored) {} }
                    return;
                }

                // Cancelled for every allowed use as well, so the block's own container screen
                // never opens on top of this handling.
                event.setCancelled(true);

                Player player = chunk.getComponent(index, Player.getComponentType());
                if (player == null) return;

                // Auto-deposit: holding a non-Sorter item + right-clicking the chest stores that
                // whole stack without opening the UI.
                Inventory inv = player.getInventory();
                // The active hotbar item decides between depositing and opening the page.
                ItemStack held = inv == null ? null : inv.getActiveHotbarItem();
                if (held == null || held.isEmpty() || HUB_ITEM.equals(held.getItemId())
                        || COLLECTOR_ITEM.equals(held.getItemId()) || HOPPER_ITEM.equals(held.getItemId())) {
                    openChestPage(player, chunk.getReferenceTo(index), store, useRef, k);
                    return;
                }
                int total = held.getQuantity();
                // Offers the whole held stack; a stack of 64 into room for 50 stores 50 and leaves
                // 14 in hand.
                int overflow = addStack(data, serialize(held));
                int stored = total - overflow;
                if (stored > 0) {
                    try {
                        ItemContainer hotbar = inv.getHotbar();
                        // Removes exactly the stored count from the active hotbar slot.
                        if (hotbar != null) hotbar.removeItemStackFromSlot(inv.getActiveHotbarSlot(), stored);
                    } catch (Exception ignored) {}
                    // No immediate save; the debounced save in the routing task writes it.
                    DIRTY = true;
                    if (useRef != null) { try { useRef.sendMessage(Message.raw("Stored " + stored + "x " + held.getItemId() + ".")); } catch (Exception ignored) {} }
                } else {
                    if (useRef != null) { try { useRef.sendMessage(Message.raw("Chest is full.")); } catch (Exception ignored) {} }
                }
            } catch (Exception ignored) {}
        }
    }

    /** Open the paged chest UI for a player. */
    static void openChestPage(Player player, Ref<EntityStore> ref, Store<EntityStore> store,
                              PlayerRef playerRef, String chestKey) {
        // Looks the entry up again by key, so a block broken meanwhile opens nothing.
        ChestData data = CHESTS.get(chestKey); if (data == null) return;
        try { player.getPageManager().openCustomPage(ref, store,
                new ChestPage(playerRef, chestKey, data.hub, data.hopper)); } catch (Exception ignored) {}
    }

    /** Cancel crafting of a Sorter item whose recipe is disabled in the config. */
    public static final class CraftSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {
        public CraftSystem() { super(CraftRecipeEvent.Pre.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        /**
         * Cancels a craft when any output of the recipe is a sorter item whose recipe flag is
         * FALSE.
         */
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                                     @Nonnull CraftRecipeEvent.Pre event) {
            try {
                // Only an explicit FALSE disables a recipe; TRUE and null both allow it.
                boolean hubOn = !Boolean.FALSE.equals(CONFIG.recipeHubEnabled);
                boolean colOn = !Boolean.FALSE.equals(CONFIG.recipeCollectorEnabled);
                boolean hopOn = !Boolean.FALSE.equals(CONFIG.recipeHopperEnabled);
                // Returns early when no flag is off, so recipes are not inspected at all.
                if (hubOn && colOn && hopOn) return; // nothing disabled
                CraftingRecipe recipe = event.getCraftedRecipe();
                if (recipe == null) return;
                MaterialQuantity[] outputs = recipe.getOutputs();
                if (outputs == null) return;
                for (MaterialQuantity m : outputs) {
                    if (m == null) continue;
                    String out = m.getItemId();
                    // The first disabled sorter output found cancels the whole craft.
                    if (!hubOn && HUB_ITEM.equals(out)) { event.setCancelled(true); return; }
                    if (!colOn && COLLECTOR_ITEM.equals(out)) { event.setCancelled(true); return; }
                    if (!hopOn && HOPPER_ITEM.equals(out)) { event.setCancelled(true); return; }
                }
            } catch (Exception ignored) {}
        }
    }

    // ---------------------------------------------------------------- paged UI
    public static final class ChestEventData {
        /**
         * Both keys are sent by the UI as strings; Slot is parsed into an int.
         */
        public static final BuilderCodec<ChestEventData> CODEC =
            BuilderCodec.builder(ChestEventData.class, ChestEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (e, v) -> e.action = v, e -> e.action).add()
                .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                        (e, v) -> e.slot = parseInt(v, -1), e -> String.valueOf(e.slot)).add()
                .build();
        public String action = "";
        public int slot = -1;
        /**
         * Text that is not a number gives -1, which the page handlers treat as no slot.
         */
        private static int parseInt(String v, int d) { try { return Integer.parseInt(v); } catch (Exception e) { return d; } }
    }

    /** Params for the deposit sub-page. {@code container} = "storage" | "backpack"; {@code slot} = player slot index (-1 = none). */
    public static final class DepositEventData {
        /**
         * Action, Container tag and Slot index, all sent as strings by the deposit page buttons.
         */
        public static final BuilderCodec<DepositEventData> CODEC =
            BuilderCodec.builder(DepositEventData.class, DepositEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Container", Codec.STRING, true),
                        (d, v) -> d.container = v, d -> d.container).add()
                .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                        (d, v) -> d.slot = parseInt(v, -1), d -> String.valueOf(d.slot)).add()
                .build();
        public String action = "";
        /**
         * Stays null unless the button sends a Container value; depositSlot is skipped while it is
         * null.
         */
        public String container;
        public int slot = -1;
        private static int parseInt(String v, int d) { try { return Integer.parseInt(v); } catch (Exception e) { return d; } }
    }

    /**
     * Heading text used by both pages; the hub flag is checked before the hopper flag.
     */
    static String chestName(boolean hub, boolean hopper) {
        return hub ? "Sorter Input Chest" : hopper ? "Sorter Hopper Chest" : "Sorter Output Chest";
    }

    /**
     * The page layout differs per block type, checked in the same hub-then-hopper order.
     */
    static String chestUi(boolean hub, boolean hopper) {
        return hub ? "Pages/SorterInputPage.ui" : hopper ? "Pages/SorterHopperPage.ui" : "Pages/SorterOutputPage.ui";
    }

    /**
     * Holds only the chest key and type flags. The chest is looked up from CHESTS on every build
     * and event, so a broken chest shows "(gone)" or closes the page.
     */
    public static final class ChestPage extends InteractiveCustomUIPage<ChestEventData> {
        private final String chestKey; private final boolean hub, hopper;
        public ChestPage(PlayerRef ref, String chestKey, boolean hub, boolean hopper) {
            // CanDismiss lets the player close the page, which triggers onDismiss.
            super(ref, CustomPageLifetime.CanDismiss, ChestEventData.CODEC);
            this.chestKey = chestKey; this.hub = hub; this.hopper = hopper;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
                          @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
            // The layout is appended first, so the selectors set by buildContent exist in it.
            commands.append(chestUi(hub, hopper));
            // The deposit button opens the deposit sub-page.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#DepositAllButton",
                    EventData.of("Action", "depositManager"), false);
            buildContent(commands, events);
        }

        /** Populate (or re-populate) the dynamic slot grid and status labels. Re-callable for
         *  partial updates after a take. */
        private void buildContent(@Nonnull UICommandBuilder commands, @Nonnull UIEventBuilder events) {
            // Draws the slot grid and the title from a snapshot of the chest. It is called for the
            // first build and for every refresh after a take.
            ChestData data = CHESTS.get(chestKey);
            String name = chestName(hub, hopper);
            // A chest removed while the page is open only gets a "(gone)" title, with no grid.
            if (data == null) { commands.set("#ChestTitle.Text", name + " (gone)"); return; }

            int total = CONFIG.totalSlots();

            // Snapshot the chest's items under the shared lock so we never iterate the
            // map mid-mutation. The UI building below runs on the snapshot.
            Map<Integer, SerializedItem> snapshot = new HashMap<>();
            int used;
            synchronized (LOCK) {
                snapshot.putAll(data.items);
                // Counts occupied slots, i.e. map keys; a chest with 5 stacks in a 72-slot layout
                // shows 5 / 72.
                used = data.items.size();
            }

            commands.set("#ChestTitle.Text", name + "  -  " + used + " / " + total + " slots used");

            // Cleared and rebuilt in full, so grid child i always shows slot key i.
            commands.clear("#SlotGrid");
            for (int i = 0; i < total; i++) {
                String sel = "#SlotGrid[" + i + "]";
                commands.append("#SlotGrid", "Pages/SorterSlot.ui");
                SerializedItem it = snapshot.get(i);
                if (it != null && it.itemId != null) {
                    commands.set(sel + " #ItemSlot.ItemId", it.itemId);
                    // A count is shown only above 1, so a single item shows no number.
                    commands.set(sel + " #ItemQuantity.Text", it.quantity > 1 ? String.valueOf(it.quantity) : "");
                    // Left click takes the whole stack; right click takes every stack of the same
                    // id.
                    events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #SlotButton",
                            EventData.of("Action", "take").append("Slot", String.valueOf(i)), false);
                    // Both bindings carry the slot index as text, which ChestEventData parses back
                    // into an int.
                    events.addEventBinding(CustomUIEventBindingType.RightClicking, sel + " #SlotButton",
                            EventData.of("Action", "takeAll").append("Slot", String.valueOf(i)), false);
                } else {
                    commands.set(sel + " #ItemQuantity.Text", "");
                }
            }
        }

        /** Refresh only the UI after the chest changes, instead of closing/reopening the page. */
        private void partialUpdate() {
            // Rebuilds the grid into fresh builders and sends them to the open page, without
            // closing and reopening it.
            try {
                UICommandBuilder commands = new UICommandBuilder();
                UIEventBuilder events = new UIEventBuilder();
                buildContent(commands, events);
                sendUpdate(commands, events, false);
            } catch (Exception ignored) {}
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nonnull ChestEventData data) {
            if (data == null) return;
            ChestData chest = CHESTS.get(chestKey);
            // A chest broken while its page is open closes the page on the next click.
            if (chest == null) { close(); return; }
            String action = data.action != null ? data.action : "";
            switch (action) {
                // Take whole stack to the player's inventory. Stay on the page, refresh in place.
                case "take": {
                    if (data.slot < 0) return;
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) return;
                    // -1 means the whole stack; if only part fits in the inventory, the rest stays
                    // in the slot.
                    takeSlot(chest, data.slot, -1, player, ref, store);
                    partialUpdate();
                    break;
                }
                // Take ALL items matching the right-clicked slot's item id. Stay on the page.
                case "takeAll": {
                    if (data.slot < 0) return;
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) return;
                    String targetId;
                    // The clicked slot's id is read under LOCK; an empty slot does nothing but
                    // refresh.
                    synchronized (LOCK) {
                        SerializedItem clickedItem = chest.items.get(data.slot);
                        targetId = clickedItem != null ? clickedItem.itemId : null;
                    }
                    if (targetId != null) {
                        int capacity = CONFIG.totalSlots();
                        // Finds and takes the first slot with that id until none is left or a take
                        // moves nothing. capacity+2 caps the rounds even when a partly taken slot
                        // keeps being found.
                        for (int loops = 0; loops < capacity + 2; loops++) {
                            int slot = -1;
                            synchronized (LOCK) {
                                for (Map.Entry<Integer, SerializedItem> entry : chest.items.entrySet()) {
                                    if (entry.getValue() != null && targetId.equals(entry.getValue().itemId)) {
                                        slot = entry.getKey(); break;
                                    }
                                }
                            }
                            if (slot < 0) break;
                            // Stops once the inventory takes nothing, so a full inventory ends the
                            // loop on its first failed take.
                            if (!takeSlot(chest, slot, -1, player, ref, store)) break;
                        }
                    }
                    partialUpdate();
                    break;
                }
                // Open the deposit sub-page (Storage / Backpack / All).
                case "depositManager": {
                    Player player = store.getComponent(ref, Player.getComponentType());
                    PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
                    if (player == null || pr == null) return;
                    // Replaces this page with the deposit page for the same chest.
                    try { player.getPageManager().openCustomPage(ref, store, new DepositPage(pr, chestKey, hub, hopper)); }
                    catch (Exception ignored) {}
                    break;
                }
                default: break;
            }
        }

        /**
         * Sorting runs only on close, so slots stay where they are while the player is looking at
         * them.
         */
        @Override
        public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Sort the chest when the page closes, then persist.
            try {
                ChestData chest = CHESTS.get(chestKey);
                // Merges and reorders the chest so it opens tidy the next time.
                if (chest != null) sortChest(chest);
            } catch (Exception ignored) {}
            // Saves even when the chest is gone or sorting failed.
            save();
        }
    }

    /** Sub-page listing the player's Storage and Backpack slots; click to deposit. */
    public static final class DepositPage extends InteractiveCustomUIPage<DepositEventData> {
        /**
         * Lists the player's Storage and Backpack slots for the chest in chestKey; the chest is
         * looked up again on every build and click, as in ChestPage.
         */
        private final String chestKey; private final boolean hub, hopper;
        public DepositPage(PlayerRef ref, String chestKey, boolean hub, boolean hopper) {
            super(ref, CustomPageLifetime.CanDismiss, DepositEventData.CODEC);
            this.chestKey = chestKey; this.hub = hub; this.hopper = hopper;
        }

        /**
         * Binds the four fixed buttons once, then draws both slot grids.
         */
        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
                          @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
            commands.append("Pages/SorterDepositPage.ui");
            events.addEventBinding(CustomUIEventBindingType.Activating, "#DepositStorageButton",
                    EventData.of("Action", "depositStorage"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#DepositBackpackButton",
                    EventData.of("Action", "depositBackpack"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#DepositAllButton",
                    EventData.of("Action", "depositAll"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
                    EventData.of("Action", "back"), false);
            buildContent(ref, commands, events, store);
        }

        private void buildContent(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
                                  @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
            // Sets the title and clears both grids before checking the chest, so a missing chest
            // or player leaves empty grids.
            ChestData chest = CHESTS.get(chestKey);
            commands.set("#DepositTitle.Text", "Deposit to " + chestName(hub, hopper));
            commands.clear("#StorageGrid");
            commands.clear("#BackpackGrid");
            if (chest == null) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            if (inv == null) return;
            ItemContainer storage = null, backpack = null;
            try { storage = inv.getStorage(); } catch (Exception ignored) {}
            try { backpack = inv.getBackpack(); } catch (Exception ignored) {}

            // capOf gives 0 for a missing container or a failed read, which hides that grid.
            short sSlots = capOf(storage), bSlots = capOf(backpack);
            commands.set("#StorageLabel.Text", "Storage (" + sSlots + " slots)");

            renderContainer(commands, events, "#StorageGrid", CT_STORAGE, storage, sSlots);

            // A Backpack with no slots gets a label instead of a grid.
            if (bSlots > 0) {
                commands.set("#BackpackLabel.Text", "Backpack (" + bSlots + " slots)");
                renderContainer(commands, events, "#BackpackGrid", CT_BACKPACK, backpack, bSlots);
            } else {
                commands.set("#BackpackLabel.Text", "Backpack (none unlocked)");
            }
        }

        /**
         * Returns 0 for null or on any error, so callers can use it directly as a loop bound.
         */
        private static short capOf(ItemContainer c) { try { return c == null ? 0 : c.getCapacity(); } catch (Exception e) { return 0; } }

        private void renderContainer(UICommandBuilder commands, UIEventBuilder events,
                                     String grid, String containerTag, ItemContainer c, short slots) {
            // Draws one slot child per container slot, so grid index s is container slot s.
            if (c == null || slots <= 0) return;
            for (short s = 0; s < slots; s++) {
                String sel = grid + "[" + s + "]";
                commands.append(grid, "Pages/SorterSlot.ui");
                ItemStack it = null;
                try { it = c.getItemStack(s); } catch (Exception ignored) {}
                if (it != null && !it.isEmpty()) {
                    commands.set(sel + " #ItemSlot.ItemId", it.getItemId());
                    int q = it.getQuantity();
                    commands.set(sel + " #ItemQuantity.Text", q > 1 ? String.valueOf(q) : "");
                    // Each filled slot sends its container tag and slot index, which depositSlot
                    // uses to find the slot again.
                    events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #SlotButton",
                            EventData.of("Action", "depositSlot")
                                    .append("Container", containerTag).append("Slot", String.valueOf(s)), false);
                } else {
                    commands.set(sel + " #ItemQuantity.Text", "");
                }
            }
        }

        /**
         * Redraws both grids in place after a deposit, so moved items disappear from the list.
         */
        private void partialUpdate(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            try {
                UICommandBuilder commands = new UICommandBuilder();
                UIEventBuilder events = new UIEventBuilder();
                buildContent(ref, commands, events, store);
                sendUpdate(commands, events, false);
            } catch (Exception ignored) {}
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nonnull DepositEventData data) {
            if (data == null) return;
            ChestData chest = CHESTS.get(chestKey);
            if (chest == null) { close(); return; }
            // Player is required for every action; PlayerRef is needed only for messages and the
            // back action.
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (player == null) return;
            String action = data.action != null ? data.action : "";
            switch (action) {
                case "depositSlot":
                    if (data.slot >= 0 && data.container != null) {
                        // The parsed slot is cast to short to match the container's slot type.
                        depositSlot(chest, player, data.container, (short) data.slot);
                        partialUpdate(ref, store);
                        break;
                    }
                    break;
                case "depositStorage": {
                    // The message counts stacks, not items: a slot that deposited part of its
                    // stack still counts as one.
                    int moved = depositContainers(chest, player, true, false);
                    if (pr != null) { try { pr.sendMessage(Message.raw(moved > 0
                            ? "Deposited " + moved + " stack(s) from Storage." : "Nothing to deposit (or chest full).")); } catch (Exception ignored) {} }
                    partialUpdate(ref, store);
                    break;
                }
                case "depositBackpack": {
                    int moved = depositContainers(chest, player, false, true);
                    if (pr != null) { try { pr.sendMessage(Message.raw(moved > 0
                            ? "Deposited " + moved + " stack(s) from Backpack." : "Nothing to deposit (or chest full).")); } catch (Exception ignored) {} }
                    partialUpdate(ref, store);
                    break;
                }
                case "depositAll": {
                    int moved = depositContainers(chest, player, true, true);
                    if (pr != null) { try { pr.sendMessage(Message.raw(moved > 0
                            ? "Deposited " + moved + " stack(s)." : "Nothing to deposit (or chest full).")); } catch (Exception ignored) {} }
                    partialUpdate(ref, store);
                    break;
                }
                case "back":
                    // Goes back by opening a fresh chest page; without a PlayerRef nothing
                    // happens.
                    if (pr != null) openChestPage(player, ref, store, pr, chestKey);
                    break;
                default: break;
            }
        }
    }
}
