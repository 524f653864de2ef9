// Stand-in for Minecraft's Property (host program): a named block state property whose values
// are parsed from text and named back.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    private class_2769(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public static class_2769<String> of(String name, String... values) {
        return new class_2769<>(name, List.of(values));
    }

    public String method_11899() {
        return name;
    }

    public Optional<T> method_11900(String text) {
        return values.stream().filter(value -> method_11901(value).equals(text)).findFirst();
    }

    public String method_11901(T value) {
        return value.toString();
    }

    public T defaultValue() {
        return values.get(0);
    }

    public boolean allows(Object value) {
        return values.contains(value);
    }
}
