// Stand-in for Minecraft's ClientPlayerEntity (host program); the host keeps it in step with the
// server's player.
package net.minecraft;

public class class_746 extends class_1657 {
    public class_746(class_638 world, String name, class_1661 inventory) {
        super(world, name, inventory);
    }
}
