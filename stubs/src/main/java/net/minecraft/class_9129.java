// Stand-in for Minecraft's RegistryByteBuf (host program).
package net.minecraft;

public class class_9129 extends class_2540 {
}
