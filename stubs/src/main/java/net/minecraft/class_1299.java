// Stand-in for Minecraft's EntityType (host program): creates entities of its type.
package net.minecraft;

import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_8113.class_8115> field_42460 = register("block_display", "Block Display", class_8113.class_8115::new);
    public static final class_1299<class_1297> PIG = register("pig", "Pig", class_1297::new);
    public static final class_1299<class_1297> ARMOR_STAND = register("armor_stand", "Armor Stand", class_1297::new);

    private final String name;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(String name, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    static void bootstrap() {
    }

    private static <T extends class_1297> class_1299<T> register(String id, String name, BiFunction<class_1299<T>, class_1937, T> factory) {
        return class_7923.field_41177.register("minecraft:" + id, new class_1299<>(name, factory));
    }

    public String name() {
        return name;
    }

    public T method_5883(class_1937 world, class_3730 reason) {
        // Ignores the reason and never gives null, unlike Minecraft, which gives null for a type
        // whose feature is disabled.
        return factory.apply(this, world);
    }
}
