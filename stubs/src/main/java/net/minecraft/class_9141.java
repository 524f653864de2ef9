// Stand-in for Minecraft's PacketDecoder (host program).
package net.minecraft;

@FunctionalInterface
public interface class_9141<B, V> {
    V decode(B buf);
}
