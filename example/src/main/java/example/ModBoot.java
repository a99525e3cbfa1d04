// The example console's mod start: what the NeoForge host does once per JVM before any world opens.
package example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.telsalio.TelsaLio;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The mod is constructed once per JVM, as the real host does: its constructor attaches static
 * DeferredRegisters and puts handler instances on the static NeoForge.EVENT_BUS, neither of which
 * can be done twice. A later console in the same JVM (another test, another game directory) only
 * points FMLPaths at its game directory and loads the config files from there, as opening another
 * world does; the mod's per-server statics are reset by its own ServerStopping/Started handlers.
 */
public final class ModBoot {
    public static final String MODID = TelsaLio.MODID;
    private static final String MOD_PACKAGE = "com.telsalio";

    private static ModContainer container;
    private static TelsaLio mod;
    private static Dist dist;
    private static final List<String> subscribers = new ArrayList<>();
    private static final List<String> refused = new ArrayList<>();
    private static final Map<ResourceLocation, List<Item>> tabContents = new LinkedHashMap<>();

    private ModBoot() {}

    /** Starts the mod (first call in the JVM) or re-points it at gameDir (later calls). */
    public static synchronized void boot(GameConsole console, Path gameDir, ClientHalf client) {
        FMLPaths.setGameDir(gameDir);
        if (container != null) {
            container.loadConfigs(FMLPaths.CONFIGDIR.get());
            return;
        }
        dist = client != null ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModContainer c = new ModContainer(MODID);
        IEventBus modBus = c.getEventBus();
        mod = new TelsaLio(modBus, c);
        container = c;
        registerSubscribers(modBus);

        // Registries: components first (items may carry them), then the rest of the built-in ones.
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(List.of(
                Registries.DATA_COMPONENT_TYPE, Registries.ITEM, Registries.MENU, Registries.PARTICLE_TYPE));
        for (ResourceLocation id : BuiltInRegistries.REGISTRY.keySet()) {
            if (keys.stream().noneMatch(k -> k.location().equals(id))) keys.add(ResourceKey.createRegistryKey(id));
        }
        for (ResourceKey<? extends Registry<?>> key : keys) modBus.post(new RegisterEvent(key));

        modBus.post(new RegisterPayloadHandlersEvent());
        c.loadConfigs(FMLPaths.CONFIGDIR.get());

        for (ResourceLocation tab : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab);
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
            modBus.post(event);
            tabContents.put(tab, List.copyOf(event.getEntries()));
        }
        if (client != null) client.bootMod(console, modBus, c);
    }

    /** Scans the mod's classes for @EventBusSubscriber(modid = "telsalio") and registers each class on
     *  the bus its bus() names, when its value() holds this side. A bus refusing one is recorded. */
    private static void registerSubscribers(IEventBus modBus) {
        ClassLoader loader = ModBoot.class.getClassLoader();
        for (String name : modClassNames()) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !MODID.equals(sub.modid())) continue;
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
            try {
                bus.register(type);
                subscribers.add(name + " -> " + sub.bus());
            } catch (RuntimeException | LinkageError e) {
                refused.add(name + ": " + e);
                TelsaLio.LOGGER.error("The {} bus refused {}", sub.bus(), name, e);
            }
        }
    }

    /** Every class name under com/telsalio in the directory or jar that holds TelsaLio.class. */
    private static List<String> modClassNames() {
        Path root = classRoot(TelsaLio.class);
        Path base = root.resolve(MOD_PACKAGE.replace('.', '/'));
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(base)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                String rel = root.relativize(f).toString().replace('\\', '/');
                names.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    /** The root (folder, or mounted jar) of the classpath entry holding type. */
    static Path classRoot(Class<?> type) {
        String resource = type.getName().replace('.', '/') + ".class";
        URL url = type.getClassLoader().getResource(resource);
        if (url == null) throw new IllegalStateException("Cannot find " + resource);
        return rootOf(url, resource);
    }

    /** The root (folder, or mounted jar) of the classpath entry holding this resource. */
    static Path resourceRoot(String resource) {
        URL url = ModBoot.class.getClassLoader().getResource(resource);
        return url == null ? null : rootOf(url, resource);
    }

    private static Path rootOf(URL url, String resource) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                }
                return fs.getPath("/");
            }
            Path root = Path.of(uri);
            for (int i = 0; i < resource.split("/").length; i++) root = root.getParent();
            return root;
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot open the classpath entry of " + url, e);
        }
    }

    // ── for tests and the client half ──

    public static ModContainer container() { return container; }

    public static IEventBus modBus() { return container == null ? null : container.getEventBus(); }

    public static TelsaLio mod() { return mod; }

    /** CLIENT when the mod was started with a client half, else DEDICATED_SERVER. */
    public static Dist dist() { return dist; }

    /** "class -> bus" for each subscriber class registered. */
    public static List<String> subscribers() { return Collections.unmodifiableList(subscribers); }

    /** What a bus refused at the start (empty when all went well). */
    public static List<String> refused() { return Collections.unmodifiableList(refused); }

    /** The items each creative tab received. */
    public static Map<ResourceLocation, List<Item>> tabContents() { return Collections.unmodifiableMap(tabContents); }
}
