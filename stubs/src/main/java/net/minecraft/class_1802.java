// Stand-in for Minecraft's Items (host program): the items the mod and its config name.
package net.minecraft;

/**
 * Only these twelve items are registered, so any other item id is unknown here.
 */
public final class class_1802 {
    public static final class_1792 AIR = register("air", "Air");
    public static final class_1792 field_49821 = register("breeze_rod", "Breeze Rod");
    public static final class_1792 field_8894 = register("blaze_rod", "Blaze Rod");
    public static final class_1792 field_8137 = register("nether_star", "Nether Star");
    public static final class_1792 field_8529 = register("book", "Book");
    public static final class_1792 field_8600 = register("stick", "Stick");
    public static final class_1792 field_27023 = register("bundle", "Bundle");
    public static final class_1792 field_8077 = register("barrier", "Barrier");
    public static final class_1792 field_27070 = register("spyglass", "Spyglass");
    public static final class_1792 field_8360 = register("written_book", "Written Book");
    public static final class_1792 STONE = register("stone", "Stone");
    public static final class_1792 DIAMOND = register("diamond", "Diamond");

    private class_1802() {
    }

    static void bootstrap() {
    }

    private static class_1792 register(String id, String name) {
        return class_7923.field_41178.register("minecraft:" + id, new class_1792(name));
    }
}
