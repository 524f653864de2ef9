// Stand-in for Minecraft's ShortPlantBlock (host program).
package net.minecraft;

public class class_2526 extends class_2248 {
    public class_2526(class_2769<?>... properties) {
        super(properties);
    }
}
