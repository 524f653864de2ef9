// Stand-in for Fabric Loader's ClientModInitializer (part of the host): the client entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
