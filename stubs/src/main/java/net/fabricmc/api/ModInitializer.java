// Stand-in for Fabric Loader's ModInitializer (part of the host): the main entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
