// Stand-in for Minecraft's RegistryWrapper (host program).
package net.minecraft;

public interface class_7225 {
    interface class_7874 {
    }
}
