// Stand-in for NeoForge's ModConfigSpec (the host is not served here): typed config values kept in a TOML
// file read and written with night-config. A missing file is written with the defaults; a missing or
// rejected value falls back to its default (and the file is rewritten); get() before load throws.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.fml.config.IConfigSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger("ModConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized void load(Path file) {
        this.file = file;
        readFile();
        loaded = true;
    }

    @Override
    public synchronized void reload() {
        if (file == null) throw new IllegalStateException("Config was never loaded");
        readFile();
    }

    /** Writes every current value to the file. */
    public synchronized void save() {
        if (file == null) throw new IllegalStateException("Config was never loaded");
        writeFile();
    }

    private void readFile() {
        CommentedConfig read = null;
        boolean rewrite = false;
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(r);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Config file {} could not be read ({}); writing the defaults", file, e.toString());
                rewrite = true;
            }
        } else {
            rewrite = true;
        }
        for (ConfigValue<?> v : values) {
            Object raw = read == null ? null : read.get(v.path);
            if (!v.accept(raw)) {
                if (raw != null) {
                    LOGGER.warn("Config value {} in {} is invalid ({}); using the default", String.join(".", v.path), file, raw);
                }
                v.resetToDefault();
                rewrite = true;
            }
        }
        if (rewrite) writeFile();
    }

    private void writeFile() {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            out.set(v.path, v.fileForm());
            if (v.comment != null) out.setComment(v.path, v.comment);
        }
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
            if (out.contains(e.getKey())) out.setComment(e.getKey(), e.getValue());
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(out, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<T>(() -> defaultValue, raw -> type.isInstance(raw) ? cast(raw) : null), name);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<T>(() -> defaultValue, raw -> validator.test(raw) ? cast(raw) : null), name);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), name);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(defaultValue, min, max), name);
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(defaultValue, min, max), name);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(defaultValue, min, max), name);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(defaultValue), name);
        }

        /**
         * newElement is ignored here, as it is in defineListAllowEmpty below; NeoForge keeps it as
         * the supplier of new entries when the list is edited in its built-in config screen.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(listValue(defaultValue, elementValidator, false), name);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(listValue(defaultValue, elementValidator, true), name);
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("push() without a matching pop(): " + currentPath);
            return new ModConfigSpec(List.copyOf(values), Collections.unmodifiableMap(new LinkedHashMap<>(sectionComments)));
        }

        private static <T> ConfigValue<List<? extends T>> listValue(List<? extends T> defaultValue,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            List<? extends T> def = List.copyOf(defaultValue);
            return new ConfigValue<>(() -> def, raw -> {
                if (!(raw instanceof List<?> list)) return null;
                if (list.isEmpty() && !allowEmpty) return null;
                for (Object o : list) {
                    // One bad element rejects the whole list here, so readFile falls back to the
                    // default list; NeoForge's list check instead drops only the invalid elements
                    // and keeps the rest, using the default only if nothing is left.
                    if (!elementValidator.test(o)) return null;
                }
                List<? extends T> copy = cast(List.copyOf(list));
                return copy;
            });
        }

        private <V extends ConfigValue<?>> V add(V value, String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            ConfigValue<?> v = value;
            v.path = List.copyOf(path);
            v.comment = pendingComment;
            pendingComment = null;
            values.add(v);
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        /** Turns a value read from the file into T, or null when it is rejected. */
        private final Function<Object, T> reader;
        private ModConfigSpec spec;
        private List<String> path;
        private String comment;
        private volatile T value;

        ConfigValue(Supplier<T> defaultSupplier, Function<Object, T> reader) {
            this.defaultSupplier = defaultSupplier;
            this.reader = reader;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + pathText());
            }
            return value;
        }

        public void set(T newValue) {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + pathText());
            }
            value = newValue;
        }

        /** Writes the whole file this value belongs to. */
        public void save() {
            if (spec == null) throw new IllegalStateException("Config value is not part of a built spec");
            spec.save();
        }

        boolean accept(Object raw) {
            if (raw == null) return false;
            T v = reader.apply(raw);
            if (v == null) return false;
            value = v;
            return true;
        }

        void resetToDefault() {
            value = defaultSupplier.get();
        }

        /** The form written to the file. */
        Object fileForm() {
            T v = value != null ? value : defaultSupplier.get();
            return v instanceof Enum<?> e ? e.name() : v;
        }

        private String pathText() {
            return path == null ? "?" : String.join(".", path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(() -> defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(() -> defaultValue, raw -> {
                if (!(raw instanceof Integer || raw instanceof Long)) return null;
                long v = ((Number) raw).longValue();
                // A value outside [min, max] gives null here, so readFile resets it to the
                // default; NeoForge's range check instead clamps it to the nearer bound. LongValue
                // and DoubleValue below behave the same way here.
                return v >= min && v <= max ? (int) v : null;
            });
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue, long min, long max) {
            super(() -> defaultValue, raw -> {
                if (!(raw instanceof Integer || raw instanceof Long)) return null;
                long v = ((Number) raw).longValue();
                return v >= min && v <= max ? v : null;
            });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(() -> defaultValue, raw -> {
                if (!(raw instanceof Number n)) return null;
                double v = n.doubleValue();
                return v >= min && v <= max ? v : null;
            });
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) {
            super(() -> defaultValue, raw -> {
                if (defaultValue.getDeclaringClass().isInstance(raw)) return defaultValue.getDeclaringClass().cast(raw);
                if (!(raw instanceof String s)) return null;
                for (E e : defaultValue.getDeclaringClass().getEnumConstants()) {
                    if (e.name().equalsIgnoreCase(s.trim())) return e;
                }
                return null;
            });
        }
    }
}
