// Stand-in for Fabric Loader's EnvType (part of the host).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
