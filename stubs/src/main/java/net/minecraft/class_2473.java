// Stand-in for Minecraft's SaplingBlock (host program).
package net.minecraft;

public class class_2473 extends class_2248 {
    public class_2473(class_2769<?>... properties) {
        super(properties);
    }
}
