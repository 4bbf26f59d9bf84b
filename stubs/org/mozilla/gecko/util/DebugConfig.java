// Stands in for GeckoView's org.mozilla.gecko.util.DebugConfig (GeckoView is not served here):
// reads the "prefs:" section of a GeckoView config file (YAML, one "name: value" a line) and merges
// it into a map of prefs; true/false read as booleans, whole numbers as integers, others as strings.
package org.mozilla.gecko.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DebugConfig {
    private final Map<String, Object> prefs;

    private DebugConfig(Map<String, Object> prefs) { this.prefs = prefs; }

    public static DebugConfig fromFile(File file) throws FileNotFoundException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        Map<String, Object> prefs = new LinkedHashMap<>();
        try {
            boolean inPrefs = false;
            // Reads line by line instead of parsing YAML as GeckoView does, so only flat name:
            // value lines under an unindented prefs: key count; nested maps and lists are misread
            // or dropped, and env and args sections are ignored.
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.replaceAll("\\s+#.*$|^#.*$", "");
                if (line.trim().isEmpty()) continue;
                if (!Character.isWhitespace(line.charAt(0))) {
                    inPrefs = line.trim().equals("prefs:");
                    continue;
                }
                int colon = line.indexOf(':');
                if (!inPrefs || colon < 0) continue;
                prefs.put(line.substring(0, colon).trim(), valueOf(line.substring(colon + 1).trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
        return new DebugConfig(prefs);
    }

    private static Object valueOf(String text) {
        if (text.equals("true")) return true;
        if (text.equals("false")) return false;
        if (text.matches("-?\\d+")) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return Long.parseLong(text);
            }
        }
        if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    public Map<String, Object> mergeIntoPrefs(Map<String, Object> existing) {
        Map<String, Object> merged = existing == null ? new HashMap<>() : new HashMap<>(existing);
        merged.putAll(prefs);
        return merged;
    }
}
