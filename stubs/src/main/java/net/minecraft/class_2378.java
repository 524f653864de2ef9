// Stand-in for Minecraft's Registry (host program): entries by id, both ways.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<class_2960, T> entries = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();

    public <V extends T> V register(String id, V entry) {
        class_2960 identifier = class_2960.method_60654(id);
        // A repeated id silently replaces the entry; Minecraft's registry refuses duplicates.
        entries.put(identifier, entry);
        ids.put(entry, identifier);
        return entry;
    }

    public T method_63535(class_2960 id) {
        return entries.get(id);
    }

    public class_2960 method_10221(T entry) {
        return ids.get(entry);
    }

    public boolean method_10250(class_2960 id) {
        return entries.containsKey(id);
    }
}
