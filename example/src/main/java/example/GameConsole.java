// The example: the stand-in game console (server half). It does the host's part: starts the mod, runs a
// server on <game dir>/world, reads console lines and prints what the players see.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One JVM, like single player: one server, one local client (the first player to join), other players
 * on the server only. Lines (see DESIGN.md): {@code join NAME [op]}, {@code leave NAME},
 * {@code NAME: /command args} (or chat), {@code /command} (server console), {@code give NAME ITEM [COUNT]},
 * {@code spawn villager}, {@code use ID [sneak]}, {@code hold SLOT}, {@code bed X Y Z}, {@code time T},
 * {@code tick [N]}, {@code reload}, {@code restart}, {@code stop}; the client lines go to the client half.
 *
 * <pre>
 *   GameConsole c = new GameConsole(dir, System.out);
 *   c.boot();
 *   String printed = c.exec("join Alex op");
 *   c.close();
 * </pre>
 */
public class GameConsole implements AutoCloseable {
    private static GameConsole current;

    private final Path gameDir;
    private final PrintStream out;
    private final ClientHalf client;
    private StringBuilder capture;

    private MinecraftServer server;
    private ServerPlayer local;
    private GameProfile localProfile;
    private boolean booted;
    private boolean stopped;
    private final Map<Path, String> configSnapshot = new HashMap<>();
    private final List<FileSystem> openPacks = new ArrayList<>();

    // host hooks in place before this console took them over (put back on close)
    private BiConsumer<ServerPlayer, String> oldChatSink;
    private Consumer<String> oldConsoleSink;
    private ServerPlayer.MenuHook oldMenuHook;
    private Consumer<ServerPlayer> oldCloseHook;
    private LivingEntity.DamageHook oldDamageHook;
    private Consumer<LivingEntity> oldDeathHook;
    private BiPredicate<Player, ItemEntity> oldTossHook;
    private Function<ServerPlayer, Player> oldClientOf;
    private Supplier<ServerPlayer> oldLocalServerPlayer;

    public GameConsole(Path gameDir, PrintStream out) {
        this(gameDir, out, createClientHalf());
    }

    /** With an explicit client half (null = server only). */
    public GameConsole(Path gameDir, PrintStream out, ClientHalf client) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.out = out;
        this.client = client;
    }

    /**
     * CLIENT HALF PLUGS IN HERE: the local client ({@link ClientSide}). A console made with a null client
     * half runs the server half alone.
     */
    public static ClientHalf createClientHalf() {
        return new ClientSide();
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : ".");
        GameConsole console = new GameConsole(dir, System.out);
        console.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (console.isRunning() && (line = in.readLine()) != null) {
            console.exec(line);
        }
        console.close();
    }

    // ── start ──

    /** Starts the mod (once per JVM) and a server on {@code <game dir>/world}. */
    public synchronized void boot() {
        if (booted) throw new IllegalStateException("This console is already booted");
        if (current != null && current != this) current.close();
        current = this;
        booted = true;
        try {
            Files.createDirectories(gameDir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the game directory " + gameDir, e);
        }
        takeHooks();
        ModBoot.boot(this, gameDir, client);
        snapshotConfigs();
        startServer();
    }

    private void takeHooks() {
        oldChatSink = ServerPlayer.chatSink;
        oldConsoleSink = CommandSourceStack.consoleSink;
        oldMenuHook = ServerPlayer.menuHook;
        oldCloseHook = ServerPlayer.closeHook;
        oldDamageHook = LivingEntity.damageHook;
        oldDeathHook = LivingEntity.deathHook;
        oldTossHook = Player.tossHook;
        oldClientOf = PacketDistributor.clientOf;
        oldLocalServerPlayer = PacketDistributor.localServerPlayer;

        ServerPlayer.chatSink = (player, line) -> print(line);
        CommandSourceStack.consoleSink = text -> print("[console] " + text);
        ServerPlayer.menuHook = (player, menu, title, data) -> {
            if (client != null && player == local) client.menuOpened(player, menu, title, data);
        };
        ServerPlayer.closeHook = player -> {
            if (client != null && player == local) client.menuClosed(player);
        };
        LivingEntity.damageHook = (target, source, amount) -> {
            if (post(new LivingIncomingDamageEvent(target, amount)).isCanceled()) return 0f;
            DamageContainer container = new DamageContainer(amount);
            post(new LivingDamageEvent.Pre(target, container));
            return container.getNewDamage();
        };
        LivingEntity.deathHook = entity -> post(new LivingDeathEvent(entity));
        Player.tossHook = (player, item) -> !post(new ItemTossEvent(item, player)).isCanceled();
        PacketDistributor.clientOf = player -> client != null && player == local ? client.clientPlayer() : null;
        PacketDistributor.localServerPlayer = () -> local;
    }

    private void giveBackHooks() {
        ServerPlayer.chatSink = oldChatSink;
        CommandSourceStack.consoleSink = oldConsoleSink;
        ServerPlayer.menuHook = oldMenuHook;
        ServerPlayer.closeHook = oldCloseHook;
        LivingEntity.damageHook = oldDamageHook;
        LivingEntity.deathHook = oldDeathHook;
        Player.tossHook = oldTossHook;
        PacketDistributor.clientOf = oldClientOf;
        PacketDistributor.localServerPlayer = oldLocalServerPlayer;
    }

    private void startServer() {
        MinecraftServer s = new MinecraftServer(gameDir);
        s.setServerThread(Thread.currentThread());
        if (localProfile != null) s.setSingleplayerProfile(localProfile);
        server = s;
        ServerLifecycleHooks.setCurrentServer(s);
        runReloadListeners();
        post(new RegisterCommandsEvent(s.getCommands().getDispatcher()));
        post(new ServerStartedEvent(s));
        if (client != null) client.serverStarted(this);
    }

    /** Posts AddReloadListenerEvent and runs its listeners over the server data (mod + world datapacks). */
    private void runReloadListeners() {
        AddReloadListenerEvent event = post(new AddReloadListenerEvent(server.registryAccess()));
        ResourceManager resources = ResourceManager.fromRoots("data", dataRoots());
        try {
            for (ResourceManagerReloadListener listener : event.getListeners()) {
                try {
                    listener.onResourceManagerReload(resources);
                } catch (RuntimeException e) {
                    error("reload listener " + listener.getClass().getSimpleName() + " failed", e);
                }
            }
        } finally {
            closePacks();
        }
    }

    private void closePacks() {
        for (FileSystem fs : openPacks) {
            try {
                fs.close();
            } catch (IOException e) {
                error("datapack file system cannot be closed", e);
            }
        }
        openPacks.clear();
    }

    /** The mod's resources first, then each folder or zip in {@code <world>/datapacks}, by name. */
    private List<Path> dataRoots() {
        List<Path> roots = new ArrayList<>();
        Path mod = ModBoot.resourceRoot("META-INF/neoforge.mods.toml");
        if (mod != null) roots.add(mod);
        Path packs = gameDir.resolve("world").resolve("datapacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> list = Files.list(packs)) {
                for (Path p : list.sorted().toList()) {
                    if (Files.isDirectory(p)) {
                        roots.add(p);
                    } else if (p.toString().endsWith(".zip")) {
                        try {
                            FileSystem fs = FileSystems.newFileSystem(p);
                            openPacks.add(fs);
                            roots.add(fs.getPath("/"));
                        } catch (IOException e) {
                            error("datapack " + p.getFileName() + " cannot be opened", e);
                        }
                    }
                }
            } catch (IOException e) {
                error("cannot list " + packs, e);
            }
        }
        return roots;
    }

    // ── lines ──

    public boolean isRunning() {
        return booted && !stopped;
    }

    /** Runs one console line; returns what it printed (players' chat and bar lines, console lines). */
    public synchronized String exec(String line) {
        StringBuilder mine = new StringBuilder();
        StringBuilder outer = capture;
        capture = mine;
        try {
            String text = line.strip();
            if (text.isEmpty() || text.startsWith("#")) return "";
            if (!isRunning()) {
                print("[console] The server is stopped");
                return mine.toString();
            }
            checkConfigFiles();
            run(text);
            if (client != null && isRunning()) client.afterLine(this);
        } catch (Exception | LinkageError | AssertionError e) {
            error(line.strip(), e);
        } finally {
            capture = outer;
            if (outer != null) outer.append(mine);
        }
        return mine.toString();
    }

    private void run(String text) throws Exception {
        String[] w = text.split("\\s+");
        String cmd = w[0].toLowerCase(Locale.ROOT);
        int colon = text.indexOf(':');
        if (colon > 0 && !text.startsWith("/") && !text.substring(0, colon).contains(" ") && !cmd.equals("give")) {
            say(text.substring(0, colon), text.substring(colon + 1).strip());
            return;
        }
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(CommandSourceStack.forConsole(server), text);
            return;
        }
        switch (cmd) {
            case "join" -> {
                need(w, 2, "join NAME [op]");
                ServerPlayer p = join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                print("[console] " + p.getGameProfile().getName() + " joined as entity " + p.getId());
            }
            case "leave" -> {
                need(w, 2, "leave NAME");
                leave(w[1]);
            }
            case "give" -> {
                need(w, 3, "give NAME ITEM [COUNT]");
                give(w[1], w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            }
            case "spawn" -> {
                need(w, 2, "spawn villager");
                if (!w[1].equalsIgnoreCase("villager")) throw new IllegalArgumentException("Only 'spawn villager' is served");
                Villager v = spawnVillager();
                print("[console] Spawned villager " + v.getId());
            }
            case "use" -> {
                need(w, 2, "use ID [sneak]");
                use(Integer.parseInt(w[1]), w.length > 2 && w[2].equalsIgnoreCase("sneak"));
            }
            case "hold" -> {
                need(w, 2, "hold SLOT");
                hold(Integer.parseInt(w[1]));
            }
            case "bed" -> {
                need(w, 4, "bed X Y Z");
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                server.overworld().setBlock(pos, Blocks.RED_BED.defaultBlockState(), 3);
                print("[console] Placed a bed at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            }
            case "time" -> {
                need(w, 2, "time T");
                long t = switch (w[1].toLowerCase(Locale.ROOT)) {
                    case "day" -> 1000L;
                    case "noon" -> 6000L;
                    case "night" -> 13000L;
                    case "midnight" -> 18000L;
                    default -> Long.parseLong(w[1]);
                };
                server.overworld().setDayTime(t);
                print("[console] Set the time to " + t);
            }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 20);
            case "reload" -> reload();
            case "restart" -> restart();
            case "stop" -> stop();
            default -> {
                if (client == null || !client.handleLine(this, text)) {
                    print("[console] Unknown line: " + text);
                }
            }
        }
    }

    private static void need(String[] w, int n, String usage) {
        if (w.length < n) throw new IllegalArgumentException("Usage: " + usage);
    }

    // ── players ──

    /** {@code join NAME [op]}: NAME connects; the first to join (with no local player) is the local client. */
    public ServerPlayer join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        GameProfile profile = GameProfile.offline(name);
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
        p.setPermissionLevel(op ? 4 : 0);
        boolean isLocal = local == null;
        if (isLocal) {
            local = p;
            if (localProfile == null) {
                localProfile = profile;
                server.setSingleplayerProfile(profile);
            }
        }
        boolean firstVisit = !Files.exists(server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getUUID() + ".dat"));
        server.getPlayerList().placeNewPlayer(p);
        if (firstVisit && !isLocal) {
            // A newcomer stands beside the spawn, 3 blocks apart per player online, so it is not
            // in the local player's box or on its look line (+Z).
            int others = server.getPlayerList().getPlayerCount() - 1;
            p.moveTo(p.getX() + 3.0 * others, p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        }
        if (isLocal && client != null) client.connect(this, p);
        post(new PlayerEvent.PlayerLoggedInEvent(p));
        post(new OnDatapackSyncEvent(server.getPlayerList(), p));
        for (Entity e : server.overworld().getAllEntities()) {
            if (e == p || e.isRemoved()) continue;
            post(new PlayerEvent.StartTracking(p, e));
            if (e instanceof ServerPlayer other) post(new PlayerEvent.StartTracking(other, p));
        }
        return p;
    }

    /** {@code leave NAME}. */
    public void leave(String name) {
        ServerPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        disconnect(p);
    }

    private void disconnect(ServerPlayer p) {
        // As the host does, the open container is closed first, so its items come back before the save.
        p.closeContainer();
        post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.getPlayerList().remove(p);
        if (p == local) {
            if (client != null) client.disconnect(this);
            local = null;
        }
    }

    /** {@code NAME: text}: a command when text starts with '/', else chat to everyone. */
    public void say(String name, String text) {
        ServerPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(p), text);
        } else {
            Component message = Component.literal("<" + p.getGameProfile().getName() + "> " + text);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(message);
        }
    }

    /** {@code give NAME ITEM [COUNT]}: as vanilla /give, the items go into the inventory. */
    public void give(String name, String itemId, int count) {
        ServerPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || (item == Items.AIR && !id.getPath().equals("air"))) {
            throw new IllegalArgumentException("Unknown item '" + itemId + "'");
        }
        if (count < 1) throw new IllegalArgumentException("COUNT must be at least 1");
        ItemStack sample = new ItemStack(item, 1);
        int left = count;
        while (left > 0) {
            int n = Math.min(left, sample.getMaxStackSize());
            ItemStack stack = new ItemStack(item, n);
            p.getInventory().add(stack);
            if (!stack.isEmpty()) {
                print("[console] " + stack.getCount() + " did not fit in " + name + "'s inventory");
                break;
            }
            left -= n;
        }
        p.containerMenu.broadcastChanges();
        print("[console] Gave " + count + " [" + id + "] to " + p.getGameProfile().getName());
    }

    /** {@code spawn villager}: on the local player's look line, 2 blocks ahead, standing where the eyes pass. */
    public Villager spawnVillager() {
        ServerLevel level = server.overworld();
        Villager v = EntityType.VILLAGER.create(level);
        if (local != null) {
            Vec3 look = local.getLookAngle();
            double px = local.getX() + look.x * 2.0;
            double py = local.getEyeY() + look.y * 2.0;
            double pz = local.getZ() + look.z * 2.0;
            double feet = py >= local.getY() && py <= local.getY() + v.getBbHeight() ? local.getY() : py - v.getBbHeight() / 2.0;
            v.moveTo(px, feet, pz, local.getYRot() + 180f, 0f);
        } else {
            v.moveTo(0.5, 64.0, 2.5, 180f, 0f);
        }
        level.addFreshEntity(v);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) post(new PlayerEvent.StartTracking(p, v));
        return v;
    }

    /** {@code use ID [sneak]}: the local player right-clicks entity ID with the held item. */
    public void use(int entityId, boolean sneak) {
        ServerPlayer p = requireLocal();
        Entity target = server.overworld().getEntity(entityId);
        if (target == null || target.isRemoved()) throw new IllegalArgumentException("No entity " + entityId);
        if (target == p) throw new IllegalArgumentException("The local player cannot use itself");
        boolean wasSneaking = p.isShiftKeyDown();
        p.setShiftKeyDown(sneak);
        try {
            for (InteractionHand hand : InteractionHand.values()) {
                PlayerInteractEvent.EntityInteract event = post(new PlayerInteractEvent.EntityInteract(p, hand, target));
                if (event.isCanceled()) break;
                // Stand-in entities have no interaction of their own (a plain villager trades nothing).
            }
        } finally {
            p.setShiftKeyDown(wasSneaking);
        }
        if (client != null) client.used(entityId, sneak);
    }

    /** {@code hold SLOT}: the local player selects hotbar slot SLOT (0-8). */
    public void hold(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("SLOT is 0-8");
        requireLocal().getInventory().selected = slot;
        if (client != null) client.heldSlotChanged(slot);
    }

    /** The player attacks the target (AttackEntityEvent, then one point of damage unless cancelled). */
    public boolean attack(ServerPlayer player, Entity target) {
        if (post(new AttackEntityEvent(player, target)).isCanceled()) return false;
        return target.hurt(player.level().damageSources().playerAttack(player), 1f);
    }

    /** Kills the player (LivingDeathEvent is posted through the death hook). */
    public void kill(ServerPlayer player) {
        player.kill();
    }

    /** The player tosses up to count items of an inventory slot (ItemTossEvent); the entity, or null when
     *  the toss was cancelled or the slot empty. */
    public ItemEntity toss(ServerPlayer player, int slot, int count) {
        ItemStack taken = player.getInventory().removeItem(slot, count);
        ItemEntity entity = player.drop(taken, true);
        player.containerMenu.broadcastChanges();
        return entity;
    }

    /** A payload from a player with no client, through the same encode/decode/handler path. */
    public void deliver(ServerPlayer from, CustomPacketPayload payload) {
        PacketDistributor.receiveOnServer(from, payload);
    }

    // ── ticks, reload, restart, stop ──

    /** {@code tick N}: N server ticks (queued tasks, tick events, entity ticks, menu sync), then a client tick each. */
    public void tick(int n) {
        for (int i = 0; i < n && isRunning(); i++) {
            post(new ServerTickEvent.Pre(server));
            List<Entity> entities = server.overworld().getAllEntities();
            for (Entity e : entities) post(new EntityTickEvent.Pre(e));
            server.tickServer();
            for (Entity e : entities) {
                if (!e.isRemoved()) post(new EntityTickEvent.Post(e));
            }
            post(new ServerTickEvent.Post(server));
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.containerMenu != p.inventoryMenu && !p.containerMenu.stillValid(p)) p.closeContainer();
                p.containerMenu.broadcastChanges();
                if (p.containerMenu != p.inventoryMenu) p.inventoryMenu.broadcastChanges();
            }
            if (client != null) client.tick(this);
        }
    }

    /** {@code reload}: config files read again if edited, server data reloaded, datapack sync for all. */
    public void reload() {
        print("[console] Reloading!");
        checkConfigFiles();
        runReloadListeners();
        post(new OnDatapackSyncEvent(server.getPlayerList(), null));
        if (client != null) client.reloaded(this);
    }

    /** {@code restart}: saves, stops, and starts a fresh server on the same world; the players online join again. */
    public void restart() {
        List<String> names = new ArrayList<>();
        Map<String, Boolean> ops = new LinkedHashMap<>();
        if (local != null) names.add(local.getGameProfile().getName());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String n = p.getGameProfile().getName();
            if (!names.contains(n)) names.add(n);
            ops.put(n, p.getPermissionLevel() >= 4);
        }
        stopServer();
        startServer();
        for (String n : names) join(n, ops.getOrDefault(n, false));
        print("[console] Restarted");
    }

    /** {@code stop}: saves and ends. */
    public void stop() {
        stopServer();
        stopped = true;
        print("[console] Stopped");
    }

    private void stopServer() {
        MinecraftServer s = server;
        if (s == null) return;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) p.closeContainer();
        s.saveAll();
        post(new ServerStoppingEvent(s));
        for (ServerPlayer p : s.getPlayerList().getPlayers()) disconnect(p);
        s.stop();
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
    }

    /** Ends the console: stops the server (saving) if it still runs and gives the host hooks back. */
    @Override
    public synchronized void close() {
        if (!booted) return;
        try {
            if (server != null) stopServer();
        } finally {
            stopped = true;
            giveBackHooks();
            if (current == this) current = null;
        }
    }

    // ── config files (the host re-reads a file that changed, as NeoForge's watcher does) ──

    private void snapshotConfigs() {
        configSnapshot.clear();
        for (ModConfig config : ModBoot.container().getConfigs()) {
            Path file = config.getFullPath();
            configSnapshot.put(file, readOrNull(file));
        }
    }

    /** Reloads the configs (ModConfigEvent.Reloading) when a file differs from what was last read. */
    public boolean checkConfigFiles() {
        ModContainer container = ModBoot.container();
        boolean changed = false;
        for (ModConfig config : container.getConfigs()) {
            Path file = config.getFullPath();
            String now = readOrNull(file);
            if (now != null && !now.equals(configSnapshot.get(file))) changed = true;
        }
        if (changed) {
            container.reloadConfigs();
            snapshotConfigs();
        }
        return changed;
    }

    private static String readOrNull(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ── output ──

    /** Prints one line of what the players / the console see (captured for exec's answer). */
    public void print(String line) {
        if (capture != null) capture.append(line).append('\n');
        out.println(line);
        out.flush();
    }

    private void error(String what, Throwable e) {
        String msg = e.getMessage() == null ? e.toString() : e.getMessage();
        if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            print("[console] " + msg);
        } else {
            print("[console] Error in '" + what + "': " + e);
            e.printStackTrace();
        }
    }

    private static <E extends Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    // ── for tests and the client half ──

    public MinecraftServer server() { return server; }

    public ServerPlayer player(String name) {
        return server == null ? null : server.getPlayerList().getPlayerByName(name);
    }

    /** The local client's server player, or null. */
    public ServerPlayer localPlayer() { return local; }

    private ServerPlayer requireLocal() {
        if (local == null) throw new IllegalStateException("No local player (join first)");
        return local;
    }

    public ClientHalf client() { return client; }

    public Path gameDir() { return gameDir; }

    public PrintStream out() { return out; }
}
