// Stand-in for Minecraft's CropBlock (host program).
package net.minecraft;

public class class_2302 extends class_2248 {
    public class_2302(class_2769<?>... properties) {
        super(properties);
    }
}
