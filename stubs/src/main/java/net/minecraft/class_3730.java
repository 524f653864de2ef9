// Stand-in for Minecraft's SpawnReason (host program).
package net.minecraft;

public enum class_3730 {
    field_16462
}
