// Stand-in for Minecraft 1.21.1's Language (the host is not served here): en_us texts read from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Key to text. A key without text resolves to the key itself. The instance is loaded on first use;
 * {@link #inject} (host hook) replaces it.
 */
public class Language {

    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private static volatile Language instance;

    private final Map<String, String> texts;

    protected Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        Language l = instance;
        // Vanilla sets its instance when the class loads, from the minecraft namespace's
        // en_us.json only. This stub loads on first call, under a lock, and merges the en_us.json
        // of every namespace.
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    /** Host hook: replaces the language every text resolves through. */
    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String text = texts.get(key);
        return text != null ? text : fallback;
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    /** Reads every assets/NAMESPACE/lang/en_us.json visible on the class path (folders and jars). */
    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        Set<String> seen = new LinkedHashSet<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    readFolder(Paths.get(url.toURI()), seen, map);
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection c = url.openConnection();
                    if (c instanceof JarURLConnection jc) {
                        c.setUseCaches(false);
                        try (JarFile jar = jc.getJarFile()) {
                            readJar(jar, seen, map);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[Language] class path scan: " + e);
        }
        String cp = System.getProperty("java.class.path", "");
        for (String entry : cp.split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Paths.get(entry);
            try {
                if (Files.isDirectory(p)) {
                    readFolder(p.resolve("assets"), seen, map);
                } else if (Files.isRegularFile(p) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(p.toFile())) {
                        readJar(jar, seen, map);
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[Language] cannot scan " + entry + ": " + e);
            }
        }
        return new Language(map);
    }

    private static void readFolder(Path assets, Set<String> seen, Map<String, String> map) throws IOException {
        if (!Files.isDirectory(assets)) return;
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path ns : namespaces) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file) && seen.add(file.toAbsolutePath().normalize().toString())) {
                    try (InputStream in = Files.newInputStream(file)) {
                        readInto(in, map);
                    }
                }
            }
        }
    }

    private static void readJar(JarFile jar, Set<String> seen, Map<String, String> map) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry e = entries.nextElement();
            if (LANG_ENTRY.matcher(e.getName()).matches() && seen.add(jar.getName() + "!" + e.getName())) {
                try (InputStream in = jar.getInputStream(e)) {
                    readInto(in, map);
                }
            }
        }
    }

    private static void readInto(InputStream in, Map<String, String> map) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // Texts are kept exactly as read. Vanilla rewrites %d and %f style specifiers to
                // %s and throws on a non-string value, whereas this stub skips such values.
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
