/*
 * Checks the English language file against the code in two ways. One test gathers every
 * translation key the sources use: quoted literals matched by KEY, item names from registerItem
 * calls, and keys built at run time from enum constants and villager skin ids. Each of these keys
 * must have non-blank text in en_us.json. The other test runs every text in the file through
 * String.format, so a stray percent sign or a bad specifier fails here rather than when the text
 * is shown.
 */
package com.telsalio;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.villager.VillagerSkins;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Every translation key the mod can send or show has English text, and every text formats. */
class LangKeysTest {

    /**
     * Matches a quoted literal that starts with message., gui., commands. or item., followed by
     * telsalio. and any letters, digits, underscores or dots. The capture is the key without its
     * quotes, so a prefix such as "gui.telsalio.sort." is also captured whole.
     */
    private static final Pattern KEY =
            Pattern.compile("\"((?:message|gui|commands|item)\\.telsalio\\.[a-zA-Z0-9_.]*)\"");
    /**
     * Captures the registry name in a registerItem("name", ... call. The item's key is then
     * item.telsalio. plus that name.
     */
    private static final Pattern ITEM = Pattern.compile("registerItem\\(\\s*\"([a-z0-9_]+)\"");

    private static JsonObject lang() throws IOException {
        try (InputStream in = LangKeysTest.class.getResourceAsStream("/assets/telsalio/lang/en_us.json")) {
            assertNotNull(in, "en_us.json is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Literal keys in the sources, item names, and the keys the code builds at run time. */
    private static TreeSet<String> usedKeys() throws IOException {
        TreeSet<String> keys = new TreeSet<>();
        List<Path> files;
        // The path is relative to the working directory, so the test must run from the project
        // root where src/main/java sits.
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            files = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path file : files) {
            String src = Files.readString(file, StandardCharsets.UTF_8);
            Matcher m = KEY.matcher(src);
            while (m.find()) {
                // A key ending in '.' or '_' is a prefix the code completes at run time (below).
                String key = m.group(1);
                if (!key.endsWith(".") && !key.endsWith("_")) keys.add(key);
            }
            Matcher item = ITEM.matcher(src);
            while (item.find()) keys.add("item.telsalio." + item.group(1));
        }
        // These keys are built as the prefix plus the lower-cased constant name. A constant ABC in
        // Orden gives gui.telsalio.sort.abc, so adding a constant without its text fails the test.
        Map<String, Class<? extends Enum<?>>> families = Map.of(
                "gui.telsalio.sort.", MarketMenu.Orden.class,
                "gui.telsalio.type.", MarketMenu.FiltroTipo.class);
        families.forEach((prefix, type) -> {
            for (Enum<?> constant : type.getEnumConstants()) {
                keys.add(prefix + constant.name().toLowerCase(Locale.ROOT));
            }
        });
        // Both bounds are inclusive, so the name keys of NINGUNO and of MAX are checked along with
        // every id between them.
        for (int id = VillagerSkins.NINGUNO; id <= VillagerSkins.MAX; id++) {
            keys.add(VillagerSkins.claveNombre(id));
        }
        return keys;
    }

    @Test
    void everyUsedKeyHasText() throws IOException {
        JsonObject lang = lang();
        List<String> missing = new ArrayList<>();
        for (String key : usedKeys()) {
            if (!lang.has(key) || lang.get(key).getAsString().isBlank()) missing.add(key);
        }
        assertTrue(missing.isEmpty(), "keys without text in en_us.json: " + missing);
    }

    @Test
    void everyTextIsAValidFormatPattern() throws IOException {
        // Sixteen string arguments cover any text with up to sixteen placeholders. A text that
        // needs more, or that uses a conversion a string can't take such as %d, throws an
        // IllegalFormatException and is reported.
        Object[] args = new Object[16];
        Arrays.fill(args, "x");
        JsonObject lang = lang();
        List<String> bad = new ArrayList<>();
        for (String key : lang.keySet()) {
            String text = lang.get(key).getAsString();
            try {
                String.format(Locale.ROOT, text, args);
            } catch (IllegalFormatException e) {
                bad.add(key + " (" + e + ")");
            }
        }
        assertTrue(bad.isEmpty(), "texts that are not valid format patterns (use %% for a percent): " + bad);
    }
}
