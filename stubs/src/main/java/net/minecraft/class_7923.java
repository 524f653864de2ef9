// Stand-in for Minecraft's Registries (host program). Blocks, items and entity types register
// themselves when their holder classes load; those are loaded here first.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>("minecraft:air");
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>("minecraft:pig");
    public static final class_7922<class_1792> field_41178 = new class_7922<>("minecraft:air");

    static {
        class_2248.bootstrap();
        class_1802.bootstrap();
        class_1299.bootstrap();
    }

    private class_7923() {
    }
}
