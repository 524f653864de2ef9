// Stand-in for Fabric API's PacketSender (part of the host); the mod never uses it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
