// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import org.joml.Vector3i;

public final class UseBlockEvent {
    private UseBlockEvent() {}

    /** Fired before a block is used (right-clicked). */
    public static final class Pre extends CancellableEcsEvent {
        private final Vector3i targetBlock;

        public Pre(Vector3i targetBlock) { this.targetBlock = targetBlock; }

        public Vector3i getTargetBlock() { return targetBlock; }
    }
}
