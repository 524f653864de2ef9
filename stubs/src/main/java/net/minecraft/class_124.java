// Stand-in for Minecraft's Formatting (host program): the colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1075,
    field_1061,
    field_1065,
    field_1054,
    field_1060
}
