// Stand-in for Minecraft's DataComponentTypes (host program).
package net.minecraft;

/**
 * This stub defines only these two component types, unlike the game, which defines many more.
 */
public final class class_9334 {
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data");

    private class_9334() {
    }
}
