// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat command run by a player. Unless it calls requireNoPermission, a command needs the
 * permission "command.NAME" (or "*").
 */
public abstract class AbstractPlayerCommand {
    private final String name;
    private final Map<String, AbstractPlayerCommand> subCommands = new LinkedHashMap<>();
    private boolean permissionRequired = true;

    protected AbstractPlayerCommand(String name, String description) { this.name = name; }

    public String getName() { return name; }

    protected void requireNoPermission() { permissionRequired = false; }

    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.getName(), command); }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world);

    /** The host's call: runs this command, or the sub-command the first argument names. */
    public void run(List<String> args, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
        CommandContext ctx = new CommandContext(player);
        AbstractPlayerCommand command = args.isEmpty() ? this : subCommands.get(args.get(0));
        if (command == null || args.size() > 1) {
            ctx.sendMessage(Message.raw("Unknown command: /" + name + " " + String.join(" ", args)));
        } else if (command.permissionRequired && !PermissionsModule.get().hasPermission(player.getUuid(), "command." + command.name)) {
            ctx.sendMessage(Message.raw("You do not have permission to use /" + command.name + "."));
        } else {
            command.execute(ctx, store, ref, player, world);
        }
    }
}
