// Stand-in for Minecraft's CommandRegistryAccess (host program); the mod never uses it.
package net.minecraft;

public interface class_7157 {
}
