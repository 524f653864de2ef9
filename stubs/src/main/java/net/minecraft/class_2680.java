// Stand-in for Minecraft's BlockState (host program): a block with one value per property.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> entries;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
        this.block = block;
        this.entries = Collections.unmodifiableMap(entries);
    }

    public boolean method_26215() {
        return block.isAir();
    }

    public boolean method_45474() {
        return block.isReplaceable();
    }

    public class_2248 method_26204() {
        return block;
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() {
        return entries;
    }

    /**
     * Returns a new state each call, where the game hands back its one shared state for that
     * combination.
     */
    public class_2680 method_11657(class_2769<?> property, Comparable<?> value) {
        if (!entries.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " as it does not exist in " + this);
        }
        if (!property.allows(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " to " + value + " on " + this);
        }
        Map<class_2769<?>, Comparable<?>> next = new LinkedHashMap<>(entries);
        next.put(property, value);
        return new class_2680(block, next);
    }

    @Override
    public boolean equals(Object other) {
        // So states compare by value here; the game's states keep Object equality.
        return other instanceof class_2680 state && state.block == block && state.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + entries.hashCode();
    }

    /**
     * As the game prints it: the block id, then [name=value,...] when it has properties.
     */
    @Override
    public String toString() {
        String id = class_7923.field_41175.method_10221(block).toString();
        return entries.isEmpty() ? id : id + entries.entrySet().stream()
                .map(entry -> entry.getKey().method_11899() + "=" + entry.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
