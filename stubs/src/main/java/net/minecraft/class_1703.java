// Stand-in for Minecraft's ScreenHandler (host program); the inventory is shared, so there is
// nothing to send.
package net.minecraft;

public class class_1703 {
    public void method_7623() {
    }
}
