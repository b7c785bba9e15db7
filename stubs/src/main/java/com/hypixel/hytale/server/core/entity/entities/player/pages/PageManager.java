// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page on a player's screen. Each appended document is read from Common/UI/Custom/ on the
 * classpath; a page that appends a missing document, or names an element id that its documents
 * lack, is reported as an error instead of shown.
 */
public final class PageManager {
    private static final Pattern ELEMENT = Pattern.compile("#(\\w+)\\s*\\{");
    private static final Pattern SELECTOR_PART = Pattern.compile("#(\\w+)(?:\\[(\\d+)])?(?:\\.\\w+)?");
    private final PlayerRef player;
    private InteractiveCustomUIPage<?> page;
    private final Set<String> rootIds = new HashSet<>();
    private final Map<String, List<Set<String>>> children = new HashMap<>();
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();

    public PageManager(PlayerRef player) { this.player = player; }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> newPage) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        newPage.build(ref, commands, events, store);
        if (page != null) page.manager = null;
        page = null;
        reset();
        // This stub prints the page's commands and bindings to the player as chat lines through
        // say, rather than sending them to the player's game client to be drawn.
        if (show("page", commands, events)) {
            page = newPage;
            page.manager = this;
        }
    }

    void update(InteractiveCustomUIPage<?> from, UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (from != page) return;
        if (clear) reset();
        show("page update", commands, events);
    }

    void close(InteractiveCustomUIPage<?> from) {
        if (from != page) return;
        page.manager = null;
        page = null;
        say("page closed");
    }

    /** The host's call: the player clicks or right-clicks an element of the open page. */
    public void use(CustomUIEventBindingType type, String selector, Ref<EntityStore> ref, Store<EntityStore> store) {
        if (page == null) { say("no page is open"); return; }
        for (UIEventBuilder.Binding b : bindings) {
            if (b.type() == type && b.selector().equals(selector)) { page.receive(ref, store, b.data().getValues()); return; }
        }
        say("nothing is bound to " + type + " " + selector);
    }

    /** The host's call: the player dismisses the open page; false when none is open. */
    public boolean dismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        InteractiveCustomUIPage<?> closing = page;
        if (closing == null) return false;
        closing.manager = null;
        page = null;
        say("page dismissed");
        closing.onDismiss(ref, store);
        return true;
    }

    private void reset() {
        rootIds.clear();
        children.clear();
        bindings.clear();
    }

    /** Applies the commands and bindings and prints them, or prints the first error. */
    private boolean show(String heading, UICommandBuilder commands, UIEventBuilder events) {
        List<String> lines = new ArrayList<>();
        Map<String, Integer> appended = new LinkedHashMap<>();
        String error = null;
        for (UICommandBuilder.Command c : commands.getCommands()) {
            error = c.selector() == null ? null : check(c.selector());
            if (error != null) break;
            if (c.kind().equals("append")) {
                Set<String> ids = elementIds(c.value());
                if (ids == null) { error = "document " + c.value() + " is missing"; break; }
                if (c.selector() == null) {
                    rootIds.addAll(ids);
                    lines.add("  document " + c.value());
                } else {
                    children.computeIfAbsent(c.selector(), k -> new ArrayList<>()).add(ids);
                    appended.merge("  " + c.selector() + " += " + c.value(), 1, Integer::sum);
                }
            } else if (c.kind().equals("clear")) {
                children.remove(c.selector());
                bindings.removeIf(b -> b.selector().startsWith(c.selector() + "["));
            } else if (!c.value().isEmpty()) {
                lines.add("  " + c.selector() + " = " + c.value());
            }
        }
        for (UIEventBuilder.Binding b : error == null ? events.getBindings() : List.<UIEventBuilder.Binding>of()) {
            error = check(b.selector());
            if (error != null) break;
            bindings.removeIf(old -> old.type() == b.type() && old.selector().equals(b.selector()));
            bindings.add(b);
            lines.add("  " + b.type() + " " + b.selector() + " " + b.data().getValues());
        }
        if (error != null) {
            say("error: " + error);
            return false;
        }
        appended.forEach((line, n) -> lines.add(line + " (" + n + ")"));
        say(heading + ":");
        lines.forEach(this::say);
        return true;
    }

    /** Null when every element the selector names exists, else what is missing. */
    private String check(String selector) {
        Set<String> scope = rootIds;
        String path = "";
        for (String part : selector.split(" ")) {
            Matcher m = SELECTOR_PART.matcher(part);
            if (!m.matches()) return "bad selector " + selector;
            if (!scope.contains(m.group(1))) return "no element #" + m.group(1) + " for " + selector;
            path += (path.isEmpty() ? "#" : " #") + m.group(1);
            if (m.group(2) != null) {
                int index = Integer.parseInt(m.group(2));
                List<Set<String>> docs = children.getOrDefault(path, List.of());
                if (index >= docs.size()) return "no document " + index + " in " + path;
                scope = docs.get(index);
                path += "[" + index + "]";
            }
        }
        return null;
    }

    /** The element ids a document declares (Type #Id { ... }), or null when it is missing. */
    private static Set<String> elementIds(String document) {
        try (InputStream in = PageManager.class.getClassLoader().getResourceAsStream("Common/UI/Custom/" + document)) {
            if (in == null) return null;
            Set<String> ids = new HashSet<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                Matcher m = ELEMENT.matcher(line.replaceAll("//.*", ""));
                while (m.find()) ids.add(m.group(1));
            }
            return ids;
        } catch (IOException e) {
            return null;
        }
    }

    private void say(String text) { player.sendMessage(Message.raw(text)); }
}
