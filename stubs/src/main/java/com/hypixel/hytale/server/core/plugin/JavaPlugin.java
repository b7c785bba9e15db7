// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A plugin: the server calls setup, then start, and shutdown when it stops. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public static final class EntityStoreRegistry {
        private final List<EntityEventSystem<EntityStore, ?>> systems = new ArrayList<>();

        public void registerSystem(EntityEventSystem<EntityStore, ?> system) { systems.add(system); }

        public List<EntityEventSystem<EntityStore, ?>> getSystems() { return systems; }
    }

    public static final class CommandRegistry {
        private final Map<String, AbstractPlayerCommand> commands = new LinkedHashMap<>();

        public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }

        public AbstractPlayerCommand getCommand(String name) { return commands.get(name); }
    }
}
