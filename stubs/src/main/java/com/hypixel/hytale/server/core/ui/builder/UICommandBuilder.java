// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

/** Records what a page does to its documents, in order. */
public final class UICommandBuilder {
    /** kind is append, set or clear; selector is null for a document appended to the page itself. */
    public record Command(String kind, String selector, String value) {}

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) { commands.add(new Command("append", null, document)); }

    public void append(String selector, String document) { commands.add(new Command("append", selector, document)); }

    public void set(String selector, String value) { commands.add(new Command("set", selector, value)); }

    public void clear(String selector) { commands.add(new Command("clear", selector, null)); }

    public List<Command> getCommands() { return commands; }
}
