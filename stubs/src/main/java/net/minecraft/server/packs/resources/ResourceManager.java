// Stand-in for Minecraft 1.21.1's ResourceManager (the host is not served here): the files of the packs in use, later packs winning.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The file at id from the highest-priority pack that has it. */
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under {@code <namespace>/<path>/} in any pack whose id passes filter (the top pack's copy). */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    /**
     * Stand-in host hook: a manager over pack roots, lowest priority first. Each root is a folder
     * holding {@code <type>/<namespace>/<path>} (type is "data" or "assets"), e.g. a datapack folder
     * or the root of a mounted jar.
     */
    static ResourceManager fromRoots(String type, List<Path> roots) {
        return new Packs(type, roots);
    }

    /** The plain implementation behind {@link #fromRoots}. */
    final class Packs implements ResourceManager {
        private final String type;
        private final List<Path> roots;

        Packs(String type, List<Path> roots) {
            this.type = type;
            this.roots = new ArrayList<>(roots);
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation id) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                Path f = roots.get(i).resolve(type).resolve(id.getNamespace()).resolve(id.getPath());
                if (Files.isRegularFile(f)) return Optional.of(new Resource(f));
            }
            return Optional.empty();
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> out = new TreeMap<>();
            for (Path root : roots) {
                Path typeDir = root.resolve(type);
                if (!Files.isDirectory(typeDir)) continue;
                try (Stream<Path> namespaces = Files.list(typeDir)) {
                    for (Path nsDir : namespaces.filter(Files::isDirectory).toList()) {
                        String ns = nsDir.getFileName().toString().replace("/", "");
                        Path base = nsDir.resolve(path);
                        if (!Files.isDirectory(base)) continue;
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path f : files.filter(Files::isRegularFile).toList()) {
                                String rel = nsDir.relativize(f).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.tryParse(ns + ":" + rel);
                                if (id != null && filter.test(id)) out.put(id, new Resource(f));
                            }
                        }
                    }
                } catch (IOException e) {
                    // An unreadable pack is skipped.
                }
            }
            return out;
        }
    }
}
