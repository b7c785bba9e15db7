// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One world: its entities, its blocks (every block placed is a chest), and its own thread, on
 * which all work on the world runs.
 */
public final class World {
    public static final String EMPTY = "Empty";
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final Map<Vector3i, String> blocks = new ConcurrentHashMap<>();
    private final Map<Vector3i, ItemContainerBlock> chests = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "World-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    public int getPlayerCount() {
        int[] count = {0};
        entityStore.getStore().forEachChunk(Player.getComponentType(), (chunk, buffer) -> count[0] += chunk.size());
        return count[0];
    }

    public void execute(Runnable task) { thread.execute(task); }

    public EntityStore getEntityStore() { return entityStore; }

    /** Puts a block with a new, empty native chest at the cell; "Empty" clears the cell. */
    public void setBlock(int x, int y, int z, String blockId) {
        Vector3i cell = new Vector3i(x, y, z);
        if (EMPTY.equals(blockId)) {
            blocks.remove(cell);
            chests.remove(cell);
        } else {
            blocks.put(cell, blockId);
            // Every block gets a new chest here; in the game only container blocks have one.
            chests.put(cell, new ItemContainerBlock());
        }
    }

    public String getBlock(int x, int y, int z) { return blocks.get(new Vector3i(x, y, z)); }

    public ItemContainerBlock getChest(int x, int y, int z) { return chests.get(new Vector3i(x, y, z)); }
}
