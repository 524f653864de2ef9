// Stand-in for Minecraft's Hand (host program).
package net.minecraft;

public enum class_1268 {
    field_5808,
    OFF_HAND
}
