// Stand-in for Minecraft 1.21.1's DimensionDataStorage (the host is not served here): loads <world>/data/<id>.dat once, caches it, writes dirty data on save.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Files are gzip NBT: a root compound with "data" (what SavedData.save wrote) and "DataVersion". */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    /** Minecraft 1.21.1's data version, stamped on every file. */
    public static final int DATA_VERSION = 3955;

    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path fileFor(String id) { return dataFolder.resolve(id + ".dat"); }

    /** The cached or stored data, or a fresh one (registered, so it is saved once dirty). */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        T found = get(factory, id);
        if (found != null) return found;
        T fresh = factory.constructor().get();
        set(id, fresh);
        return fresh;
    }

    /** The cached data, or the data read from its file (then cached); null when there is no file. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String id) {
        SavedData cached = cache.get(id);
        if (cached != null) return (T) cached;
        Path file = fileFor(id);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file);
            T loaded = factory.deserializer().apply(root.getCompound("data"), registries);
            if (loaded != null) cache.put(id, loaded);
            return loaded;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", id, e);
            return null;
        }
    }

    public void set(String id, SavedData data) { cache.put(id, data); }

    /** Writes every dirty data to its file and marks it clean. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.isDirty()) continue;
            try {
                CompoundTag root = new CompoundTag();
                root.put("data", data.save(new CompoundTag(), registries));
                root.putInt("DataVersion", DATA_VERSION);
                Files.createDirectories(dataFolder);
                Path file = fileFor(e.getKey());
                Path tmp = file.resolveSibling(e.getKey() + ".dat.tmp");
                NbtIo.writeCompressed(root, tmp);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                data.setDirty(false);
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("Could not save data {}", e.getKey(), ex);
            }
        }
    }
}
