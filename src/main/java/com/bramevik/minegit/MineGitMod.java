/*
 * Initializes the mod by loading the config and building the shared BuildStorage and
 * DiscordBridge, registering three server-to-client payload types and the commands, and hooking
 * player joins. On each join the player is sent the config as JSON, their repository list as JSON,
 * and a welcome text, in that order. The static fields are the shared state that other code reads
 * through config(), buildStorage() and discordBridge(), and all three stay null until onInitialize
 * runs.
 */
package com.bramevik.minegit;

import com.bramevik.minegit.command.MineGitCommands;
import com.bramevik.minegit.config.MineGitConfig;
import com.bramevik.minegit.discord.DiscordBridge;
import com.bramevik.minegit.network.BlueprintPayload;
import com.bramevik.minegit.network.ConfigSyncPayload;
import com.bramevik.minegit.network.RepositorySyncPayload;
import com.bramevik.minegit.storage.BuildStorage;
import com.google.gson.Gson;

import java.net.URI;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MineGitMod implements ModInitializer {
    public static final String MOD_ID = "minegit";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final String DISCORD_INVITE = "https://discord.gg/example";
    private static final Gson GSON = new Gson();

    private static MineGitConfig config;
    private static BuildStorage buildStorage;
    private static DiscordBridge discordBridge;

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    public static MineGitConfig config() {
        return config;
    }

    public static BuildStorage buildStorage() {
        return buildStorage;
    }

    public static DiscordBridge discordBridge() {
        return discordBridge;
    }

    /**
     * Defaults are filled in before saving, and DiscordBridge is rebuilt after the new config is
     * stored so it sees it while keeping the same BuildStorage; players only get the change when
     * syncConfigToAll is called.
     */
    public static void updateConfig(MineGitConfig nextConfig) {
        config = nextConfig.withDefaults();
        MineGitConfig.save(config);
        discordBridge = new DiscordBridge(config, buildStorage);
    }

    @Override
    public void onInitialize() {
        config = MineGitConfig.load();
        buildStorage = new BuildStorage();
        discordBridge = new DiscordBridge(config, buildStorage);

        // Each payload type must be registered before anything sends it, and the join handler
        // below sends ConfigSyncPayload and RepositorySyncPayload.
        PayloadTypeRegistry.playS2C().register(BlueprintPayload.ID, BlueprintPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ConfigSyncPayload.ID, ConfigSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RepositorySyncPayload.ID, RepositorySyncPayload.CODEC);

        CommandRegistrationCallback.EVENT.register(MineGitCommands::register);
        // All three messages go to the joining player held in field_14140, with the config first
        // so the client has it before the repository list.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            sendConfig(handler.field_14140);
            sendRepositories(handler.field_14140);
            sendWelcome(handler.field_14140);
        });

        LOGGER.info("MineGit initialized for {}", config.ownerName());
    }

    public static void syncConfigToAll(MinecraftServer server) {
        // Every player listed by method_14571 of method_3760 at this moment receives the current
        // config.
        for (class_3222 player : server.method_3760().method_14571()) {
            sendConfig(player);
        }
    }

    public static void syncRepositories(class_3222 player) {
        sendRepositories(player);
    }

    private static void sendWelcome(class_3222 player) {
        player.method_7353(class_2561.method_43470("Make sure to join our discord server!"), false);
        player.method_7353(class_2561.method_43470(DISCORD_INVITE)
                .method_27694(style -> style.method_30938(true)
                        .method_10977(class_124.field_1075)
                        .method_10958(new class_2558.class_10608(URI.create(DISCORD_INVITE)))), false);
    }

    private static void sendConfig(class_3222 player) {
        // Gson serializes the whole config object, and ClientConfigState.applyJson parses it back
        // into a MineGitConfig.
        ServerPlayNetworking.send(player, new ConfigSyncPayload(GSON.toJson(config)));
    }

    private static void sendRepositories(class_3222 player) {
        // The list is looked up by the getString() text of method_5477, and
        // ClientRepositoryState.applyJson reads the JSON back as a list of RepositoryEntry.
        ServerPlayNetworking.send(player, new RepositorySyncPayload(GSON.toJson(buildStorage.repositoriesFor(player.method_5477().getString()))));
    }
}
