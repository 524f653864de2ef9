// Stand-in for Minecraft's SimpleParticleType (host program).
package net.minecraft;

public record class_2400(String name) implements class_2394 {
}
