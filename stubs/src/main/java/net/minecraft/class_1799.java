// Stand-in for Minecraft's ItemStack (host program): an item with its components. A stack of
// air is the empty stack.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    private final class_1792 item;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this.item = item;
    }

    public static class_1799 empty() {
        return new class_1799(class_1802.AIR);
    }

    public boolean isEmpty() {
        // No count is kept, so only air makes a stack empty; Minecraft also treats a stack of zero
        // as empty.
        return item == class_1802.AIR;
    }

    public class_1792 item() {
        return item;
    }

    public class_1799 method_7972() {
        class_1799 copy = new class_1799(item);
        copy.components.putAll(components);
        return copy;
    }

    public boolean method_31574(class_1792 other) {
        return item == other;
    }

    public class_2561 method_7964() {
        class_2561 customName = method_58694(class_9334.field_49631);
        return customName != null ? customName : class_2561.method_43470(item.name());
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        return (T) components.get(type);
    }
}
