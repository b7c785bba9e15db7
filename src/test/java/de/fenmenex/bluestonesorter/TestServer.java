package de.fenmenex.bluestonesorter;

import com.hypixel.hytale.server.console.Console;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs the console (the README's start) in a server folder and reads the plugin's files there. */
final class TestServer {
    private TestServer() {}

    static String run(Path dir, String... lines) throws Exception {
        // Joined by newlines, the console reads one command per line.
        return run(dir, new BufferedReader(new StringReader(String.join("\n", lines))));
    }

    /** Like run, but config.json is written anew just before the console reads "/gbs reload". */
    static String runEditingConfigAtReload(Path dir, String json, String... lines) throws Exception {
        Path cfg = file(dir, "config.json");
        // The file is written after the reload line is read but before it is returned, so start-up
        // still sees the older config.
        return run(dir, new BufferedReader(new StringReader(String.join("\n", lines))) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if ("/gbs reload".equals(line)) Files.writeString(cfg, json);
                return line;
            }
        });
    }

    /** Each run is a fresh server, so the plugin's static state from an earlier run is dropped. */
    private static String run(Path dir, BufferedReader in) throws Exception {
        // Chests and config are static and would otherwise leak from an earlier run in the same
        // JVM.
        Sorter.CHESTS.clear();
        Sorter.CONFIG = new Sorter.Config();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream flushes on every println and is encoded as UTF-8, matching how it is decoded
        // below.
        new Console(dir, new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(in);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static Path file(Path dir, String name) throws Exception {
        Path data = dir.resolve("mods/de.fenmenex_FenmenexBluestoneSorter");
        // Creating the folder lets tests write config.json or sorter.json before the server
        // starts.
        Files.createDirectories(data);
        return data.resolve(name);
    }

    static void config(Path dir, String json) throws Exception { Files.writeString(file(dir, "config.json"), json); }

    /** A chest for sorter.json in world "default"; items are pairs of id and quantity, one slot each. */
    static Sorter.ChestData chest(int x, int y, int z, String owner, boolean hub, boolean hopper, Object... items) {
        Sorter.ChestData c = new Sorter.ChestData();
        c.world = "default"; c.x = x; c.y = y; c.z = z; c.owner = owner; c.hub = hub; c.hopper = hopper;
        // Items must be id and Integer pairs. The pair at index i lands in slot i / 2, so three
        // pairs fill slots 0, 1 and 2.
        for (int i = 0; i < items.length; i += 2) {
            Sorter.SerializedItem s = new Sorter.SerializedItem();
            s.itemId = (String) items[i]; s.quantity = (Integer) items[i + 1];
            c.items.put(i / 2, s);
        }
        return c;
    }

    static void saveChests(Path dir, Sorter.ChestData... chests) throws Exception {
        Sorter.SaveFile sf = new Sorter.SaveFile();
        sf.chests.addAll(java.util.List.of(chests));
        // This replaces the whole sorter.json.
        Files.writeString(file(dir, "sorter.json"), Sorter.GSON.toJson(sf));
    }

    /** How many of an item the saved chest at a cell of world "default" holds. */
    static int stored(Path dir, int x, int y, int z, String itemId) throws Exception {
        Sorter.SaveFile sf = Sorter.GSON.fromJson(Files.readString(file(dir, "sorter.json")), Sorter.SaveFile.class);
        int n = 0;
        for (Sorter.ChestData c : sf.chests) {
            // Counts are summed over every slot and every chest at that cell.
            if (!"default".equals(c.world) || c.x != x || c.y != y || c.z != z) continue;
            for (Sorter.SerializedItem s : c.items.values()) if (itemId.equals(s.itemId)) n += s.quantity;
        }
        return n;
    }
}
