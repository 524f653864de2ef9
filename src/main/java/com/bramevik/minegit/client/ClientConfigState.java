/*
 * Keeps the client's current MineGitConfig, which is loaded locally when the class loads and then
 * replaced by the JSON the server sends. set fills in defaults but does not save, and a null parse
 * keeps the current config.
 */
package com.bramevik.minegit.client;

import com.bramevik.minegit.config.MineGitConfig;
import com.google.gson.Gson;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ClientConfigState {
    private static final Gson GSON = new Gson();
    private static MineGitConfig config = MineGitConfig.load();

    private ClientConfigState() {
    }

    public static MineGitConfig get() {
        return config;
    }

    public static void set(MineGitConfig nextConfig) {
        config = nextConfig.withDefaults();
    }

    public static void applyJson(String json) {
        MineGitConfig parsed = GSON.fromJson(json, MineGitConfig.class);
        if (parsed != null) {
            set(parsed);
        }
    }
}
