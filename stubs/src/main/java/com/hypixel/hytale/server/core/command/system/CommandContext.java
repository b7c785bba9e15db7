// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** The player a command was typed by; replies go to that player. */
public final class CommandContext {
    private final PlayerRef sender;

    public CommandContext(PlayerRef sender) { this.sender = sender; }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
