// Stand-in for the game server (stubs/): the host's part, a console that loads the plugin and plays the server.
package com.hypixel.hytale.server.console;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Loads the plugin through its manifest, makes one world, and runs each typed line on the world's
 * thread as the current player, printing what that player sees. End of input or "stop" shuts the
 * plugin down. The lines are listed in HELP.
 */
public final class Console {
    private static final String HELP = String.join("\n",
            "player NAME | op NAME | give ITEM QTY [hotbar|storage|backpack] | /COMMAND [SUB]",
            "place X Y Z | use X Y Z | hit X Y Z | break X Y Z | craft ITEM",
            "put X Y Z ITEM QTY | drop X Y Z ITEM QTY | click SELECTOR | rclick SELECTOR | close",
            "inv | look X Y Z | wait MS | stop");
    private final PrintStream out;
    private final PluginManager plugins;
    private final World world = new World("default");
    private final Store<EntityStore> store = world.getEntityStore().getStore();
    private final Map<String, Ref<EntityStore>> players = new HashMap<>();
    private Ref<EntityStore> current;
    private ItemContainerBlock openChest;

    public Console(Path serverDir, PrintStream out) throws ReflectiveOperationException, IOException {
        this.out = out;
        plugins = new PluginManager(serverDir);
        plugins.start();
        Universe.get().addWorld(world);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(Path.of(args.length > 0 ? args[0] : "."), System.out);
        System.out.println("Server started. Lines:\n" + HELP);
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public void run(BufferedReader in) throws IOException, InterruptedException {
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("wait") && w.length == 2 && w[1].matches("\\d+")) {
                Thread.sleep(Long.parseLong(w[1]));
            } else if (!w[0].isEmpty()) {
                CompletableFuture.runAsync(() -> runLine(w), world::execute).join();
            }
        }
        CompletableFuture.runAsync(() -> {}, world::execute).join();
        plugins.shutdown();
        out.println("Server stopped.");
    }

    private void runLine(String[] w) {
        try {
            if (w[0].equals("player") && w.length == 2) {
                current = players.computeIfAbsent(w[1], this::join);
                out.println("You are " + w[1] + ".");
            } else if (w[0].equals("op") && w.length == 2) {
                PermissionsModule.get().addPermission(uuidOf(w[1]), "*");
                out.println(w[1] + " is now OP.");
            } else if (current == null) {
                out.println("Type 'player NAME' first.");
            } else {
                runAsPlayer(w);
            }
        } catch (RuntimeException e) {
            out.println("Could not run that line (" + e + "). Lines:\n" + HELP);
        }
    }

    private void runAsPlayer(String[] w) {
        Player player = store.getComponent(current, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(current, PlayerRef.getComponentType());
        Inventory inv = player.getInventory();
        switch (w[0]) {
            case "give" -> {
                ItemStack stack = new ItemStack(w[1], Integer.parseInt(w[2]));
                ItemStack left = w.length > 3 ? container(inv, w[3]).addItemStack(stack).getRemainder()
                        : Player.giveItem(stack, current, store).getRemainder();
                out.println("Gave " + stack + (left == null ? "." : "; " + left.getQuantity() + " did not fit."));
            }
            case "place" -> {
                ItemStack held = inv.getActiveHotbarItem();
                if (held == null) { out.println("Nothing in hand."); return; }
                Vector3i cell = cell(w, 1);
                if (fire(new PlaceBlockEvent(held, cell)).isCancelled()) { out.println("Place cancelled."); return; }
                world.setBlock(cell.x, cell.y, cell.z, held.getItemId());
                inv.getHotbar().removeItemStackFromSlot(inv.getActiveHotbarSlot(), 1);
                out.println("Placed " + held.getItemId() + " at " + cell.x + " " + cell.y + " " + cell.z + ".");
            }
            case "use" -> {
                Vector3i cell = cell(w, 1);
                if (fire(new UseBlockEvent.Pre(cell)).isCancelled()) return;
                ItemContainerBlock chest = world.getChest(cell.x, cell.y, cell.z);
                if (chest == null) { out.println("Nothing to use there."); return; }
                chest.getWindows().add(playerRef.getUuid());
                openChest = chest;
                out.println("Chest window open:" + contents(chest.getItemContainer()));
            }
            case "hit" -> out.println(fire(new DamageBlockEvent(cell(w, 1))).isCancelled() ? "Hit cancelled." : "Hit landed.");
            case "break" -> {
                Vector3i cell = cell(w, 1);
                if (fire(new BreakBlockEvent(cell)).isCancelled()) { out.println("Break cancelled."); return; }
                String block = world.getBlock(cell.x, cell.y, cell.z);
                if (block == null) { out.println("Nothing to break there."); return; }
                ItemContainer chest = world.getChest(cell.x, cell.y, cell.z).getItemContainer();
                world.setBlock(cell.x, cell.y, cell.z, World.EMPTY);
                Player.giveItem(new ItemStack(block, 1), current, store);
                for (short s = 0; s < chest.getCapacity(); s++) {
                    if (chest.getItemStack(s) != null) Player.giveItem(chest.getItemStack(s), current, store);
                }
                out.println("Broke " + block + ".");
            }
            case "craft" -> {
                if (fire(new CraftRecipeEvent.Pre(new CraftingRecipe(new MaterialQuantity(w[1])))).isCancelled()) {
                    out.println("Craft cancelled.");
                } else {
                    // Crafting here hands over one of the named item and takes no ingredients from
                    // the inventory, unlike a craft in the game, which uses up the recipe's
                    // inputs.
                    Player.giveItem(new ItemStack(w[1], 1), current, store);
                    out.println("Crafted " + w[1] + ".");
                }
            }
            case "put" -> {
                ItemContainerBlock chest = world.getChest(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                if (chest == null) { out.println("No chest there."); return; }
                ItemStack left = chest.getItemContainer().addItemStack(new ItemStack(w[4], Integer.parseInt(w[5]))).getRemainder();
                out.println("Put " + w[4] + " x" + w[5] + (left == null ? "." : "; " + left.getQuantity() + " did not fit."));
            }
            case "drop" -> {
                Map<ComponentType<EntityStore, ?>, Object> item = Map.of(
                        ItemComponent.getComponentType(), new ItemComponent(new ItemStack(w[4], Integer.parseInt(w[5]))),
                        TransformComponent.getComponentType(), new TransformComponent(new Vector3d(
                                Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]))));
                store.addEntity(item);
                out.println("Dropped " + w[4] + " x" + w[5] + ".");
            }
            // A click here names the element by its selector text typed on the console, where in
            // the game the player clicks the element drawn on screen.
            case "click", "rclick" -> player.getPageManager().use(w[0].equals("click") ? CustomUIEventBindingType.Activating
                    : CustomUIEventBindingType.RightClicking, String.join(" ", Arrays.asList(w).subList(1, w.length)), current, store);
            case "close" -> {
                if (player.getPageManager().dismiss(current, store)) return;
                if (openChest != null) openChest.getWindows().remove(playerRef.getUuid());
                out.println(openChest == null ? "Nothing is open." : "Chest window closed.");
                openChest = null;
            }
            case "inv" -> out.println("hotbar:" + contents(inv.getHotbar()) + "\nstorage:" + contents(inv.getStorage())
                    + "\nbackpack:" + contents(inv.getBackpack()));
            case "look" -> {
                Vector3i c = cell(w, 1);
                String block = world.getBlock(c.x, c.y, c.z);
                out.println(block == null ? "Nothing there." : block + ", chest:" + contents(world.getChest(c.x, c.y, c.z).getItemContainer()));
            }
            default -> {
                if (!w[0].startsWith("/")) throw new IllegalArgumentException("unknown line " + w[0]);
                AbstractPlayerCommand command = plugins.getPlugin().getCommandRegistry().getCommand(w[0].substring(1));
                if (command == null) playerRef.sendMessage(Message.raw("Unknown command: " + w[0]));
                else command.run(Arrays.asList(w).subList(1, w.length), store, current, playerRef, world);
            }
        }
    }

    private Ref<EntityStore> join(String name) {
        PlayerRef playerRef = new PlayerRef(uuidOf(name), name, out);
        return store.addEntity(Map.of(Player.getComponentType(), new Player(playerRef), PlayerRef.getComponentType(), playerRef));
    }

    /** A player's id follows from the name, so chests keep their owner across starts. */
    private static UUID uuidOf(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    /** Hands the event to every registered system, for the current player's entity. */
    private <T extends CancellableEcsEvent> T fire(T event) {
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(store, List.of(current));
        for (EntityEventSystem<EntityStore, ?> system : plugins.getPlugin().getEntityStoreRegistry().getSystems()) {
            system.dispatch(0, chunk, store, event);
        }
        return event;
    }

    private static Vector3i cell(String[] w, int from) {
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static ItemContainer container(Inventory inv, String name) {
        return switch (name) {
            case "hotbar" -> inv.getHotbar();
            case "storage" -> inv.getStorage();
            case "backpack" -> inv.getBackpack();
            default -> throw new IllegalArgumentException("no container " + name);
        };
    }

    private static String contents(ItemContainer c) {
        StringBuilder sb = new StringBuilder();
        for (short s = 0; s < c.getCapacity(); s++) if (c.getItemStack(s) != null) sb.append(" [").append(s).append("] ").append(c.getItemStack(s));
        return sb.length() == 0 ? " (empty)" : sb.toString();
    }
}
