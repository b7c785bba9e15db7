package de.fenmenex.bluestonesorter;

import com.hypixel.hytale.server.core.universe.world.World;

/** Block changes the sorter makes in a world. */
final class WorldBlocks {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private WorldBlocks() {}

    /** Sets the block at a cell; "Empty" clears it. */
    static void setBlock(World world, int x, int y, int z, String blockId) {
        world.setBlock(x, y, z, blockId);
    }
}
