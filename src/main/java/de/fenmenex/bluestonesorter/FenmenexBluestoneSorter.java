/*
 * Plugs a chest-sorting mechanic, implemented in Sorter, into the server plugin lifecycle and adds
 * a /gbs chat command tree. setup hands this plugin to Sorter.init, then registers five
 * entity-store systems and the root command. start launches Sorter's routing task and shutdown
 * passes control back to Sorter. The commands read Sorter's shared static state directly: CONFIG
 * for settings, CHESTS for placed chests, and the item ids they hand out. OP gating happens inside
 * each execute through isOp, not through the command framework's permissions.
 */
package de.fenmenex.bluestonesorter;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * FenmenexBluestoneSorter — sorts items between bamboo chests. See {@link Sorter} for the mechanic;
 * this class is the plugin entry point and chat commands.
 *
 * <p>Permission model:
 * <ul>
 *   <li>OP (holder of the {@code *} permission): access to the give and reload commands</li>
 *   <li>{@code /gbs} and {@code /gbs count}: everyone</li>
 * </ul>
 */
public class FenmenexBluestoneSorter extends JavaPlugin {

    public FenmenexBluestoneSorter(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Sorter receives the plugin before any of its systems or the command are registered.
        Sorter.init(this);
        getEntityStoreRegistry().registerSystem(new Sorter.PlaceSystem());
        getEntityStoreRegistry().registerSystem(new Sorter.BreakSystem());
        getEntityStoreRegistry().registerSystem(new Sorter.DamageSystem());
        getEntityStoreRegistry().registerSystem(new Sorter.UseSystem());
        getEntityStoreRegistry().registerSystem(new Sorter.CraftSystem());
        getCommandRegistry().registerCommand(new GbsRoot());
    }

    @Override
    protected void start() {
        // The routing task starts in start, not setup, so it begins only after setup has
        // registered every system and the command tree.
        Sorter.startRoutingTask();
    }

    @Override
    protected void shutdown() {
        // Counterpart to start; cleanup of the routing task and any other Sorter state is left to
        // Sorter.shutdown.
        Sorter.shutdown();
    }

    // =================== PERMISSIONS ===================

    static boolean isOp(PlayerRef ref) {
        // Only a holder of the wildcard "*" permission counts as OP. Any exception from the
        // permissions module is treated as "not OP", so the give and reload commands refuse
        // instead of throwing.
        try {
            return PermissionsModule.get().hasPermission(ref.getUuid(), "*");
        } catch (Exception e) {
            return false;
        }
    }

    // =================== COMMANDS ===================

    public static final class GbsRoot extends AbstractPlayerCommand {
        /**
         * requireNoPermission opens the root and every subcommand to all players at the framework
         * level. The OP-only subcommands check isOp themselves. Each subcommand registered here
         * becomes a word after /gbs, for example /gbs hub.
         */
        public GbsRoot() { super("gbs", "FenmenexBluestoneSorter commands"); requireNoPermission();
            addSubCommand(new GiveHubSub());
            addSubCommand(new GiveCollectorSub());
            addSubCommand(new GiveHopperSub());
            addSubCommand(new ReloadSub());
            addSubCommand(new CountSub());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            // Sorter.CONFIG.radius is read on every call, so after /gbs reload the help text shows
            // the new radius.
            ctx.sendMessage(Message.raw("FenmenexBluestoneSorter - automatic item sorting (three bamboo chests)"));
            ctx.sendMessage(Message.raw("Input Chest (green): you fill it. Routes each item to an Output Chest within "
                    + Sorter.CONFIG.radius + " blocks that holds that type."));
            ctx.sendMessage(Message.raw("Output Chest (blue): drop in 1+ item types - that IS its filter; matching items collect here."));
            ctx.sendMessage(Message.raw("Hopper Chest (red): pulls from the chest above (or nearby loose items) and feeds the chest below."));
            ctx.sendMessage(Message.raw("Right-click a chest with an item to deposit it; empty hand opens the window."));
            ctx.sendMessage(Message.raw("/gbs hub        give a Sorter Input Chest (OP)"));
            ctx.sendMessage(Message.raw("/gbs collector  give a Sorter Output Chest (OP)"));
            ctx.sendMessage(Message.raw("/gbs hopper     give a Sorter Hopper Chest (OP)"));
            ctx.sendMessage(Message.raw("/gbs reload     reload config.json (OP)"));
            ctx.sendMessage(Message.raw("/gbs count      number of placed chests"));
            ctx.sendMessage(Message.raw("Config: mods/de.fenmenex_FenmenexBluestoneSorter/config.json"));
        }
    }

    public static final class GiveHubSub extends AbstractPlayerCommand {
        public GiveHubSub() { super("hub", "(OP) Give yourself a Sorter Hub"); requireNoPermission(); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            // A non-OP caller gets a refusal message and no item.
            if (!isOp(player)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            // Looks up the caller's Player component. If the entity has none, the command returns
            // silently with no item and no message.
            Player pl = store.getComponent(ref, Player.getComponentType());
            if (pl == null) return;
            // Adds exactly one Sorter.HUB_ITEM to the caller through Player.giveItem. The
            // collector and hopper commands follow the same steps with their own item ids.
            Player.giveItem(new ItemStack(Sorter.HUB_ITEM, 1), ref, store);
            ctx.sendMessage(Message.raw("Gave 1 Sorter Hub."));
        }
    }

    public static final class GiveCollectorSub extends AbstractPlayerCommand {
        public GiveCollectorSub() { super("collector", "(OP) Give yourself a Sorter Collector"); requireNoPermission(); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            Player pl = store.getComponent(ref, Player.getComponentType());
            if (pl == null) return;
            // The same steps as the hub command, but with Sorter.COLLECTOR_ITEM.
            Player.giveItem(new ItemStack(Sorter.COLLECTOR_ITEM, 1), ref, store);
            ctx.sendMessage(Message.raw("Gave 1 Sorter Output Chest."));
        }
    }

    public static final class GiveHopperSub extends AbstractPlayerCommand {
        public GiveHopperSub() { super("hopper", "(OP) Give yourself a Sorter Hopper Chest"); requireNoPermission(); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            Player pl = store.getComponent(ref, Player.getComponentType());
            if (pl == null) return;
            // The same steps as the hub command, but with Sorter.HOPPER_ITEM.
            Player.giveItem(new ItemStack(Sorter.HOPPER_ITEM, 1), ref, store);
            ctx.sendMessage(Message.raw("Gave 1 Sorter Hopper Chest."));
        }
    }

    public static final class ReloadSub extends AbstractPlayerCommand {
        public ReloadSub() { super("reload", "(OP) Reload config.json"); requireNoPermission(); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!isOp(player)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            // Re-reads the configuration. The reply below reads CONFIG afterwards, so it reports
            // the values now in effect.
            Sorter.loadConfig();
            ctx.sendMessage(Message.raw("Config reloaded: radius=" + Sorter.CONFIG.radius
                    + ", itemsPerCycle=" + Sorter.CONFIG.maxItemsPerCycle
                    + ", cycleMs=" + Sorter.CONFIG.cycleMillis));
        }
    }

    public static final class CountSub extends AbstractPlayerCommand {
        public CountSub() { super("count", "Number of placed hubs / collectors"); requireNoPermission(); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            // Each ChestData falls into exactly one bucket: hub wins over hopper, and anything
            // that is neither counts as output. For example, one hub chest and two plain chests
            // give "1 input, 2 output, 0 hopper chest(s) placed." A chest flagged as both hub and
            // hopper counts only as input.
            int hubs = 0;
            int outputs = 0;
            int hoppers = 0;
            // Walks the live CHESTS map, so the totals are whatever is registered at the moment
            // the command runs.
            for (Sorter.ChestData e : Sorter.CHESTS.values()) {
                if (e.hub) hubs++;
                else if (e.hopper) hoppers++;
                else outputs++;
            }
            ctx.sendMessage(Message.raw(hubs + " input, " + outputs + " output, " + hoppers + " hopper chest(s) placed."));
        }
    }
}
