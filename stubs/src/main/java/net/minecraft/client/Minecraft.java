// Stand-in for Minecraft 1.21.1's Minecraft client (the host is not served here): one instance the host creates, holding the
// local player, level, open screen, font and the client registries; stand-in-only host methods tick it, render a frame
// (keeping its text) and route clicks, keys and typing to the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class Minecraft {

    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Path gameDirectory;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();

    /** Stand-in only: the scaled GUI size screens are laid out in (a 1920x1080 window at GUI scale 4). */
    public int hostGuiWidth = 480;
    public int hostGuiHeight = 270;
    /** Stand-in only: where the mouse is for hover effects when a frame is rendered; off-screen by default. */
    public int hostMouseX = -1;
    public int hostMouseY = -1;

    private final Map<EntityType<?>, EntityRendererProvider<?>> rendererProviders = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();

    /** Stand-in only (host): creates the single client instance for the game directory. */
    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public boolean isPaused() {
        return false;
    }

    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) old.removed();
        this.screen = newScreen;
        if (newScreen != null) newScreen.init(this, hostGuiWidth, hostGuiHeight);
    }

    // ---- stand-in host methods ------------------------------------------------------------------

    /**
     * Stand-in only (host): the client start. Posts the client's mod-bus registration events (menu screens, entity
     * renderers, particle providers, client reload listeners) on the mod's bus, then runs the reload listeners once.
     */
    public void hostStartClient(IEventBus modBus) {
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers(rendererProviders::put));
        modBus.post(new RegisterParticleProvidersEvent(particleEngine));
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners::add));
        hostReloadResources();
    }

    /**
     * Stand-in only (host): runs the client reload listeners over the mod's assets and the packs in
     * {@code <game dir>/resourcepacks/} (a pack later in name order wins over earlier ones and over the mod).
     */
    public void hostReloadResources() {
        ResourceManager resources = ResourceManager.fromRoots("assets", assetRoots());
        for (ResourceManagerReloadListener listener : reloadListeners) {
            listener.onResourceManagerReload(resources);
        }
    }

    /** The class path roots holding assets/ (folders, or mounted jars), then the resource pack folders by name. */
    private List<Path> assetRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = Minecraft.class.getClassLoader().getResources("assets");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(Path.of(url.toURI()).getParent());
                } else if ("jar".equals(url.getProtocol())) {
                    String s = url.toString();
                    URI jar = URI.create(s.substring(0, s.indexOf("!/")));
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(jar, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(jar);
                    }
                    roots.add(fs.getPath("/"));
                }
            }
        } catch (IOException | URISyntaxException e) {
            // Without the class path assets the packs alone are read.
        }
        Path packs = gameDirectory.resolve("resourcepacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> list = Files.list(packs)) {
                list.filter(Files::isDirectory).sorted().forEach(roots::add);
            } catch (IOException e) {
                // An unreadable folder adds no packs.
            }
        }
        return roots;
    }

    /** Stand-in only: the renderer registered for an entity type, built on first use; null when none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityRenderer<?> hostRenderer(EntityType<?> type) {
        EntityRendererProvider provider = rendererProviders.get(type);
        if (provider == null) return null;
        return renderers.computeIfAbsent(type, t -> provider.create(new EntityRendererProvider.Context()));
    }

    /** Stand-in only (host): the local client joins with this player and level; posts LoggingIn. */
    public void hostJoin(LocalPlayer player, ClientLevel level) {
        this.player = player;
        this.level = level;
        this.gameMode = new MultiPlayerGameMode();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Stand-in only (host): the local client leaves; closes the screen and posts LoggingOut. */
    public void hostLeave() {
        if (screen != null) {
            Screen old = screen;
            screen = null;
            old.removed();
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        particleEngine.clearParticles();
        player = null;
        level = null;
        gameMode = null;
    }

    /** One client tick: ClientTickEvent.Pre, the open screen's tick, particles, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null) particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Stand-in only (host): renders one frame: the entities of the level through their registered renderers, then the
     * open screen. The text the screen draws is kept in {@link GuiGraphics#frameText()} / {@link GuiGraphics#frameLines()}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void hostRenderFrame() {
        GuiGraphics.frameStart();
        if (level != null) {
            for (Entity entity : level.entitiesForRendering()) {
                EntityRenderer renderer = hostRenderer(entity.getType());
                if (renderer != null) {
                    renderer.render(entity, 0f, 0f, new PoseStack(), MultiBufferSource.NONE, 0xF000F0);
                }
            }
        }
        if (screen != null) {
            screen.render(new GuiGraphics(this), hostMouseX, hostMouseY, 0f);
        }
    }

    /** Stand-in only (host): a left click (press and release) at GUI position (x, y) on the open screen. */
    public boolean hostClick(double x, double y) {
        if (screen == null) return false;
        boolean used = screen.mouseClicked(x, y, 0);
        if (screen != null) screen.mouseReleased(x, y, 0);
        return used;
    }

    /**
     * Stand-in only (host): clicks the n-th (1 = first) thing that shows {@code text} on the open screen: an active
     * widget drawn in the last frame whose label or tooltip contains it (exact labels first), else text drawn in the
     * last frame that contains it (exact texts first). Returns false when there is no n-th match. Matching ignores case.
     */
    public boolean hostClickText(String text, int n) {
        if (screen == null || n < 1) return false;
        String want = text.toLowerCase(Locale.ROOT);
        List<AbstractWidget> exact = new ArrayList<>();
        List<AbstractWidget> partial = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget w) || !w.visible || !w.active || !GuiGraphics.drawnThisFrame(w)) continue;
            String label = w.getMessage() == null ? "" : w.getMessage().getString().toLowerCase(Locale.ROOT);
            String tip = w.getTooltip() == null ? "" : w.getTooltip().getMessage().getString().toLowerCase(Locale.ROOT);
            if (label.equals(want)) exact.add(w);
            else if (label.contains(want) || (label.isEmpty() && tip.contains(want))) partial.add(w);
        }
        List<AbstractWidget> widgets = exact.isEmpty() ? partial : exact;
        if (!widgets.isEmpty()) {
            if (widgets.size() < n) return false;
            AbstractWidget best = widgets.get(n - 1);
            return hostClick(best.getX() + best.getWidth() / 2.0, best.getY() + best.getHeight() / 2.0);
        }
        List<GuiGraphics.DrawnText> exactText = new ArrayList<>();
        List<GuiGraphics.DrawnText> partialText = new ArrayList<>();
        for (GuiGraphics.DrawnText t : GuiGraphics.frameText()) {
            String shown = t.text().toLowerCase(Locale.ROOT);
            if (t.tooltip()) continue;
            if (shown.equals(want)) exactText.add(t);
            else if (shown.contains(want)) partialText.add(t);
        }
        List<GuiGraphics.DrawnText> texts = exactText.isEmpty() ? partialText : exactText;
        if (texts.size() < n) return false;
        GuiGraphics.DrawnText t = texts.get(n - 1);
        hostClick(t.x() + t.width() / 2.0, t.y() + 4);
        return true;
    }

    /** Stand-in only (host): a key press (GLFW key code) on the open screen. */
    public boolean hostKey(int keyCode) {
        if (screen == null) return false;
        int mods = (Screen.hasShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (Screen.hasControlDown() ? GLFW.GLFW_MOD_CONTROL : 0);
        boolean used = screen.keyPressed(keyCode, 0, mods);
        if (screen != null) screen.keyReleased(keyCode, 0, mods);
        return used;
    }

    /** Stand-in only (host): types each character of the text on the open screen (it reaches the focused box). */
    public void hostType(String text) {
        for (char c : text.toCharArray()) {
            if (screen == null) return;
            screen.charTyped(c, 0);
        }
    }
}
