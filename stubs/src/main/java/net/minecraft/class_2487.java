// Stand-in for Minecraft's NbtCompound (host program): string entries, printed as SNBT.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class class_2487 {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void method_10582(String key, String value) {
        entries.put(key, value);
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public Optional<String> method_10558(String key) {
        return Optional.ofNullable(entries.get(key));
    }

    public class_2487 copy() {
        class_2487 copy = new class_2487();
        copy.entries.putAll(entries);
        return copy;
    }

    @Override
    public String toString() {
        // Keys are never quoted here, while Minecraft's SNBT quotes keys holding characters
        // outside its plain set.
        return entries.entrySet().stream()
                .map(entry -> entry.getKey() + ":\"" + entry.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }
}
