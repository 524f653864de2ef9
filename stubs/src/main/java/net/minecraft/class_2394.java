// Stand-in for Minecraft's ParticleEffect (host program).
package net.minecraft;

public interface class_2394 {
}
