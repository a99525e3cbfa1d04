package example;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import mezz.jei.api.registration.StandInGuiHandlerRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The console's client half: the one local client of this single-JVM game. The first player to join plays on it;
 * what the server sends that player (payloads, opened and closed menus) reaches it in order, on the next client step,
 * as a network would deliver it. The console lines {@code screen}, {@code click}, {@code slot}, {@code type} and
 * {@code key} act on its open screen, and after every console line {@link #settle()} runs a client tick, waits for
 * the screens' animations and renders one frame.
 */
public final class ClientSide implements ClientHalf {

    /** Lines this half serves (the first word of a console line). */
    public static final List<String> LINES = List.of("screen", "click", "slot", "type", "key");

    /**
     * How long to wait, in ms, before the frame rendered after a line while a screen is open. The market screen uses
     * the real clock: it ignores clicks for 220 ms after opening, blocks them after a tab change until a frame 140 ms
     * later, and closes on ESC at a frame 220 ms later. Tests may lower it, keeping it above 220.
     */
    public static long settleMs = Long.getLong("telsalio.console.settleMs", 250L);

    /**
     * The scaled GUI size screens are laid out in: a 1920x1080 window at GUI scale 3. (At scale 4, 480x270, the
     * market shows one order row and hides its sort and filter buttons.)
     */
    public static int guiWidth = Integer.getInteger("telsalio.console.guiWidth", 640);
    public static int guiHeight = Integer.getInteger("telsalio.console.guiHeight", 360);

    private Minecraft mc;
    private Consumer<String> print = System.out::println;
    private final ArrayDeque<Runnable> toClient = new ArrayDeque<>();
    private ServerPlayer localServer;
    private LocalPlayer localPlayer;
    private boolean started;
    /** Set while the server closes a menu because the client asked to: the client is then not told back. */
    private boolean closingForClient;

    /** Sends every change of the local player's open server menu into the client's copy of that menu. */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            AbstractContainerMenu copy = clientCopyOf(menu);
            if (copy != null && slot >= 0 && slot < copy.slots.size()) copy.getSlot(slot).set(stack.copy());
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            AbstractContainerMenu copy = clientCopyOf(menu);
            if (copy != null) copy.setCarried(stack.copy());
        }
    };

    /** The console's client half; its Minecraft is made for the console's game directory when the console starts. */
    public ClientSide() {
    }

    /** Creates the client (Minecraft's single instance) for the game directory; nothing is hooked yet. */
    public ClientSide(Path gameDir, Consumer<String> print) {
        this.mc = newClient(gameDir);
        this.print = print;
    }

    private static Minecraft newClient(Path gameDir) {
        Minecraft client = new Minecraft(gameDir);
        client.hostGuiWidth = guiWidth;
        client.hostGuiHeight = guiHeight;
        return client;
    }

    /** Makes the client for this console (once), printing what the local player sees through the console. */
    private void attach(GameConsole console) {
        print = console::print;
        if (mc == null) mc = newClient(console.gameDir());
    }

    public Minecraft minecraft() {
        return mc;
    }

    /** The server player the local client plays as, or null when nobody plays on it. */
    public ServerPlayer localServerPlayer() {
        return localServer;
    }

    public LocalPlayer localPlayer() {
        return localPlayer;
    }

    public Screen screen() {
        return mc.screen;
    }

    /**
     * The client start, once the registries are filled: sets the host hooks, then posts the client registration
     * events on the mod bus (screens, renderers, particle providers, reload listeners) and runs the client reload.
     */
    public void start(IEventBus modBus) {
        installHooks();
        if (started) return;
        started = true;
        MenuScreens.hostReset();
        mc.hostStartClient(modBus);
    }

    /** Re-reads the mod's assets and {@code <game dir>/resourcepacks/*}, as F3+T does. */
    public void reloadResources() {
        mc.hostReloadResources();
    }

    /**
     * Points the client's host hooks at this client: client-bound deliveries wait for the next client step, a
     * container closed or clicked on the client reaches the server menu, action-bar text prints. (The console sets
     * PacketDistributor.clientOf/localServerPlayer and the server's menu hooks, which call this half.)
     */
    public void installHooks() {
        PacketDistributor.clientExecutor = toClient::add;
        LocalPlayer.closeSink = this::clientClosed;
        MultiPlayerGameMode.clickSink = (containerId, slotId, button, type, player) -> clientClicked(containerId, slotId,
                button, type);
        Gui.overlaySink = text -> print.accept("[bar " + (localPlayer == null ? "?" : localPlayer.getGameProfile().getName())
                + "] " + text);
    }

    /** Takes the client's hooks off again. */
    public void uninstallHooks() {
        PacketDistributor.clientExecutor = Runnable::run;
        LocalPlayer.closeSink = null;
        MultiPlayerGameMode.clickSink = null;
        Gui.overlaySink = null;
    }

    // ---- the console's plug (ClientHalf) ----------------------------------------------------------------------

    @Override
    public void bootMod(GameConsole console, IEventBus modBus, ModContainer container) {
        attach(console);
        start(modBus);
    }

    @Override
    public void serverStarted(GameConsole console) {
        attach(console);
        // The mod starts once per JVM; a later console's client registers with the same mod bus.
        if (!started && ModBoot.modBus() != null) start(ModBoot.modBus());
        installHooks();
    }

    @Override
    public void connect(GameConsole console, ServerPlayer serverPlayer) {
        attach(console);
        installHooks();
        join(serverPlayer);
    }

    @Override
    public Player clientPlayer() {
        return localPlayer;
    }

    @Override
    public void disconnect(GameConsole console) {
        disconnect();
    }

    @Override
    public void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, byte[] extraData) {
        serverOpened(player, menu, title, extraData);
    }

    @Override
    public void menuClosed(ServerPlayer player) {
        serverClosed(player);
    }

    @Override
    public void heldSlotChanged(int slot) {
        mirrorPlayer();
    }

    /** The client side of a right click on an entity: the client's EntityInteract event (its cancel is local). */
    @Override
    public void used(int entityId, boolean sneak) {
        if (localPlayer == null || mc.level == null) return;
        pump();
        Entity target = mc.level.getEntity(entityId);
        if (target == null) return;
        boolean before = localPlayer.isShiftKeyDown();
        localPlayer.setShiftKeyDown(sneak);
        try {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(localPlayer, InteractionHand.MAIN_HAND, target));
        } finally {
            localPlayer.setShiftKeyDown(before);
        }
    }

    @Override
    public boolean handleLine(GameConsole console, String line) {
        if (!serves(line)) return false;
        String out = localPlayer == null ? "no client: join a player first" : exec(line);
        if (!out.isEmpty()) print.accept(out);
        return true;
    }

    @Override
    public void tick(GameConsole console) {
        clientTick();
    }

    @Override
    public void afterLine(GameConsole console) {
        settle();
    }

    /** {@code reload}: the client resources are read again too (resource packs). */
    @Override
    public void reloaded(GameConsole console) {
        reloadResources();
    }

    // ---- players ----------------------------------------------------------------------------------------------

    /**
     * A player connects. Call it before the server's login event, so what the server sends on login reaches the
     * client. The first to join while no one plays on the client becomes the local client; returns whether it did.
     */
    public boolean join(ServerPlayer player) {
        if (localServer != null) return false;
        GameProfile profile = player.getGameProfile();
        ClientLevel level = new ClientLevel();
        ServerLevel serverLevel = (ServerLevel) player.level();
        level.entityLookup = serverLevel::getEntity;
        level.entitySource = serverLevel::getAllEntities;
        level.setDayTime(serverLevel.getDayTime());
        LocalPlayer local = new LocalPlayer(level, profile);
        localServer = player;
        localPlayer = local;
        mirrorPlayer();
        mc.hostJoin(local, level);
        return true;
    }

    /** A player disconnects; if it was the local client's player, the client logs out. */
    public void leave(ServerPlayer player) {
        if (player == null || player != localServer) return;
        pump();
        mc.hostLeave();
        toClient.clear();
        localServer = null;
        localPlayer = null;
    }

    /** The server was restarted: the local client logs out (players join again afterwards). */
    public void disconnect() {
        if (localServer != null) leave(localServer);
        toClient.clear();
    }

    // ---- console lines ----------------------------------------------------------------------------------------

    /** Whether the line (its first word) is one this half serves. */
    public static boolean serves(String line) {
        String word = line.strip().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        return LINES.contains(word);
    }

    /** Runs one of the client lines; returns what it prints (may be empty). {@link #settle()} is not run here. */
    public String exec(String line) {
        String[] parts = line.strip().split("\\s+", 2);
        String word = parts[0].toLowerCase(Locale.ROOT);
        String rest = parts.length > 1 ? parts[1].strip() : "";
        pump();
        return switch (word) {
            case "screen" -> describeScreen();
            case "click" -> click(rest);
            case "slot" -> slot(rest);
            case "type" -> type(rest);
            case "key" -> key(rest);
            default -> "unknown client line: " + line;
        };
    }

    /** {@code click TEXT [N]}: a last word that is a number (after some text) picks the N-th match. */
    private String click(String args) {
        if (args.isEmpty()) return "usage: click TEXT [N]";
        if (mc.screen == null) return "no screen is open";
        String text = args;
        int n = 1;
        int space = args.lastIndexOf(' ');
        if (space > 0 && args.substring(space + 1).matches("[1-9][0-9]{0,3}")) {
            text = args.substring(0, space).strip();
            n = Integer.parseInt(args.substring(space + 1));
        }
        return mc.hostClickText(text, n) ? "" : "nothing on the screen shows \"" + text + "\"" + (n > 1 ? " " + n + " times" : "");
    }

    private String slot(String args) {
        String[] a = args.split("\\s+");
        if (args.isEmpty() || a.length > 2) return "usage: slot N [shift]";
        int n;
        try {
            n = Integer.parseInt(a[0]);
        } catch (NumberFormatException e) {
            return "usage: slot N [shift]";
        }
        boolean shift = a.length == 2 && a[1].equalsIgnoreCase("shift");
        if (a.length == 2 && !shift) return "usage: slot N [shift]";
        if (!(mc.screen instanceof AbstractContainerScreen<?> screen)) return "no container screen is open";
        if (n < 0 || n >= screen.getMenu().slots.size()) {
            return "no slot " + n + " (the menu has " + screen.getMenu().slots.size() + ")";
        }
        screen.hostClickSlot(n, shift);
        return "";
    }

    private String type(String text) {
        if (mc.screen == null) return "no screen is open";
        mc.hostType(text);
        return "";
    }

    /** {@code key NAME}: a GLFW key name (ESCAPE, ENTER, TAB, BACKSPACE, UP, A, 1...), optionally shift+/ctrl+/alt+. */
    private String key(String spec) {
        if (spec.isEmpty()) return "usage: key NAME";
        if (mc.screen == null) return "no screen is open";
        boolean shift = false;
        boolean ctrl = false;
        boolean alt = false;
        String name = spec;
        String[] parts = spec.split("\\+");
        if (parts.length > 1) {
            for (int i = 0; i < parts.length - 1; i++) {
                switch (parts[i].toLowerCase(Locale.ROOT)) {
                    case "shift" -> shift = true;
                    case "ctrl", "control" -> ctrl = true;
                    case "alt" -> alt = true;
                    default -> {
                        return "unknown modifier: " + parts[i];
                    }
                }
            }
            name = parts[parts.length - 1];
        }
        int code = keyCode(name);
        if (code < 0) return "unknown key: " + name;
        boolean shiftBefore = Screen.hostShiftDown;
        boolean ctrlBefore = Screen.hostControlDown;
        boolean altBefore = Screen.hostAltDown;
        Screen.hostShiftDown = shift;
        Screen.hostControlDown = ctrl;
        Screen.hostAltDown = alt;
        try {
            mc.hostKey(code);
        } finally {
            Screen.hostShiftDown = shiftBefore;
            Screen.hostControlDown = ctrlBefore;
            Screen.hostAltDown = altBefore;
        }
        return "";
    }

    /**
     * The GLFW code of a key name, or -1: letters, digits, F1-F12 and the named keys below. (GLFW's constants are
     * compile-time constants; GLFW itself is not loaded, it needs a native library.)
     */
    static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.length() == 1 && ((n.charAt(0) >= 'A' && n.charAt(0) <= 'Z') || (n.charAt(0) >= '0' && n.charAt(0) <= '9'))) {
            return n.charAt(0); // GLFW_KEY_A..Z and GLFW_KEY_0..9 are their ASCII codes
        }
        if (n.matches("F([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        return switch (n) {
            case "ESCAPE", "ESC" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER", "RETURN" -> GLFW.GLFW_KEY_ENTER;
            case "KP_ENTER" -> GLFW.GLFW_KEY_KP_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "DELETE", "DEL" -> GLFW.GLFW_KEY_DELETE;
            case "INSERT" -> GLFW.GLFW_KEY_INSERT;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            case "PAGE_UP", "PAGEUP" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PAGE_DOWN", "PAGEDOWN" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "MINUS" -> GLFW.GLFW_KEY_MINUS;
            case "EQUAL" -> GLFW.GLFW_KEY_EQUAL;
            case "COMMA" -> GLFW.GLFW_KEY_COMMA;
            case "PERIOD" -> GLFW.GLFW_KEY_PERIOD;
            case "SLASH" -> GLFW.GLFW_KEY_SLASH;
            default -> -1;
        };
    }

    /** {@code screen}: the open screen's title, the text of the last frame, and the menu's non-empty slots. */
    public String describeScreen() {
        Screen screen = mc.screen;
        if (screen == null) return "[screen] (none)";
        List<String> out = new ArrayList<>();
        out.add("[screen] " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        for (String line : GuiGraphics.frameLines()) out.add("  " + line);
        if (screen instanceof AbstractContainerScreen<?> cs) {
            AbstractContainerMenu menu = cs.getMenu();
            StringBuilder slots = new StringBuilder();
            for (int i = 0; i < menu.slots.size(); i++) {
                ItemStack stack = menu.getSlot(i).getItem();
                if (stack.isEmpty()) continue;
                if (slots.length() > 0) slots.append(", ");
                slots.append(i).append('=').append(stack.getCount()).append(' ').append(stack.getHoverName().getString());
            }
            out.add("  [slots] " + (slots.length() == 0 ? "all empty" : slots));
            if (!menu.getCarried().isEmpty()) {
                out.add("  [carried] " + menu.getCarried().getCount() + " " + menu.getCarried().getHoverName().getString());
            }
        }
        return String.join("\n", out);
    }

    // ---- running the client -----------------------------------------------------------------------------------

    /**
     * After every console line: what the server sent is delivered, one client tick runs, and when a screen is open,
     * after {@link #settleMs} one frame is rendered (its text is what {@code screen} prints).
     */
    public void settle() {
        if (localPlayer == null) return;
        clientTick();
        if (mc.screen != null) {
            sleep(settleMs);
            pump();
            mc.hostRenderFrame();
            pump();
        }
    }

    /** One client tick (the console's {@code tick} runs one per server tick): deliveries, then Minecraft.tick(). */
    public void clientTick() {
        if (localPlayer == null) return;
        pump();
        mc.tick();
        pump();
    }

    /** Renders one frame now (no wait). */
    public void renderFrame() {
        pump();
        mc.hostRenderFrame();
        pump();
    }

    /**
     * Delivers, in order, what the server sent the local client (payloads, menus opened and closed), brings the
     * server's menu changes into the client's copy and mirrors the player (inventory, position, permission).
     */
    public void pump() {
        for (int guard = 0; guard < 10_000; guard++) {
            if (localServer != null && localServer.containerMenu != null) localServer.containerMenu.broadcastChanges();
            Runnable task = toClient.poll();
            if (task == null) break;
            task.run();
        }
        mirrorPlayer();
    }

    /** The extra screen areas JEI would keep free for the open screen, as TelsaLio's JEI plugin gives them. */
    public static StandInGuiHandlerRegistration jeiRegistration(mezz.jei.api.IModPlugin plugin) {
        StandInGuiHandlerRegistration registration = new StandInGuiHandlerRegistration();
        plugin.registerGuiHandlers(registration);
        return registration;
    }

    // ---- host hooks -------------------------------------------------------------------------------------------

    /** The server opened a menu: for the local player, its client copy and screen open on the next client step. */
    private void serverOpened(ServerPlayer player, AbstractContainerMenu menu, Component title,
                              byte[] bytes) {
        if (player != localServer) return;
        toClient.add(() -> {
            if (localServer != player || player.containerMenu != menu) return;
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes),
                    player.registryAccess());
            Screen screen = MenuScreens.hostOpen(menu.getType(), menu.containerId, title, buf);
            if (screen == null) {
                print.accept("[client] no screen for the menu " + menu.getClass().getSimpleName() + "; closed");
                closingForClient = true;
                try {
                    player.closeContainer();
                } finally {
                    closingForClient = false;
                }
                return;
            }
            menu.setSynchronizer(synchronizer);
        });
    }

    /** The server closed the local player's menu: the client closes its copy (if it is still that one). */
    private void serverClosed(ServerPlayer player) {
        if (player != localServer || closingForClient) return;
        LocalPlayer local = localPlayer;
        AbstractContainerMenu open = local == null ? null : local.containerMenu;
        toClient.add(() -> {
            if (localPlayer == local && local != null && local.containerMenu == open && open != local.inventoryMenu) {
                local.clientSideCloseContainer();
            }
        });
    }

    /** The client closed a container: the server player closes it too (without telling the client back). */
    private void clientClosed(int containerId) {
        ServerPlayer player = localServer;
        if (player == null || player.containerMenu == player.inventoryMenu || player.containerMenu.containerId != containerId) {
            return;
        }
        closingForClient = true;
        try {
            player.closeContainer();
        } finally {
            closingForClient = false;
        }
        mirrorPlayer();
    }

    /** A container click of the client: applied to the server menu, then the changes copied back before returning. */
    private void clientClicked(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType type) {
        ServerPlayer player = localServer;
        if (player == null || player.containerMenu == null || player.containerMenu.containerId != containerId) return;
        AbstractContainerMenu menu = player.containerMenu;
        menu.clicked(slotId, button, type, player);
        menu.broadcastChanges();
        mirrorPlayer();
    }

    /** The client's copy of a server menu of the local player: the client's open menu with the same id. */
    private AbstractContainerMenu clientCopyOf(AbstractContainerMenu serverMenu) {
        LocalPlayer local = localPlayer;
        if (local == null || localServer == null || localServer.containerMenu != serverMenu) return null;
        AbstractContainerMenu open = local.containerMenu;
        return open != null && open.containerId == serverMenu.containerId ? open : null;
    }

    /** The client's player follows the server's: inventory, selected slot, position, permission and game mode. */
    private void mirrorPlayer() {
        ServerPlayer sp = localServer;
        LocalPlayer lp = localPlayer;
        if (sp == null || lp == null) return;
        Inventory from = sp.getInventory();
        Inventory to = lp.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack a = from.getItem(i);
            ItemStack b = to.getItem(i);
            boolean same = a.isEmpty() ? b.isEmpty()
                    : !b.isEmpty() && a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
            if (!same) to.setItem(i, a.copy());
        }
        to.selected = from.selected;
        lp.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        lp.setPermissionLevel(sp.getPermissionLevel());
        lp.setCreative(sp.isCreative());
        lp.setSpectator(sp.isSpectator());
        lp.setShiftKeyDown(sp.isShiftKeyDown());
        if (mc.level != null) mc.level.setDayTime(sp.level().getDayTime());
    }

    private static void sleep(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
