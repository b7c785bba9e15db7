// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * The host's part: loads the plugin named by the manifest.json on the classpath, with the data
 * folder mods/GROUP_NAME under the server folder, and runs its setup, start and shutdown.
 */
public final class PluginManager {
    private final JavaPlugin plugin;

    public PluginManager(Path serverDir) throws ReflectiveOperationException, IOException {
        JsonObject manifest;
        try (InputStream in = PluginManager.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IOException("manifest.json is not on the classpath");
            manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Path dataDir = serverDir.resolve("mods").resolve(manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDir));
    }

    public JavaPlugin getPlugin() { return plugin; }

    public void start() {
        plugin.setup();
        plugin.start();
    }

    public void shutdown() { plugin.shutdown(); }
}
