// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.PrintStream;
import java.util.UUID;

/** A connected player; what is sent to the player is printed to the player's screen. */
public final class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;
    private final PrintStream screen;

    public PlayerRef(UUID uuid, String username, PrintStream screen) {
        this.uuid = uuid;
        this.username = username;
        this.screen = screen;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public void sendMessage(Message message) { screen.println("[" + username + "] " + message.getText()); }
}
