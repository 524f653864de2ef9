// Stand-in for Minecraft's AbstractPlantBlock (host program).
package net.minecraft;

public class class_4864 extends class_2248 {
    public class_4864(class_2769<?>... properties) {
        super(properties);
    }
}
