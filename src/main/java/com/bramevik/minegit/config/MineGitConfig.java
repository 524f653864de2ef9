/*
 * Loads and saves the mod settings as pretty-printed JSON through Gson in the Fabric config
 * directory, filling blank or non-positive fields from fixed defaults. load writes a defaults file
 * when none exists, rewrites the file when filling changed any field, and returns defaults without
 * writing when reading or parsing fails. save fills blanks before writing, so both paths store a
 * fully resolved config. Write errors are only logged.
 */
package com.bramevik.minegit.config;

import com.bramevik.minegit.MineGitMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3532;

public record MineGitConfig(
        String ownerName,
        String webhookUrl,
        String archiveWebhookUrl,
        String saverItemId,
        String loaderItemId,
        String configItemId,
        String repositoryItemId,
        String rotateItemId,
        String randomizerItemId,
        String undoItemId,
        int previewLimit,
        double layerLoadingDelaySeconds,
        double previewSize,
        int previewTransparencyPercent,
        int undoLimit,
        String saveMode
) {
    /**
     * Shared by reading and writing; pretty printing keeps the file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minegit.json";

    public static MineGitConfig load() {
        Path path = path();
        // First run: the file is created from defaults so the user has something to edit.
        if (Files.notExists(path)) {
            MineGitConfig defaults = defaults();
            write(path, defaults);
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            MineGitConfig config = GSON.fromJson(reader, MineGitConfig.class);
            // Gson yields null for an empty file, which is replaced by the full defaults.
            MineGitConfig resolved = config == null ? defaults() : config.withDefaults();
            // Record equality compares every component, so the file is rewritten only when a field
            // was filled or adjusted, or when the file held nothing.
            if (!resolved.equals(config)) {
                write(path, resolved);
            }
            return resolved;
        } catch (IOException | JsonParseException exception) {
            MineGitMod.LOGGER.error("Failed to read MineGit config", exception);
            return defaults();
        }
    }

    public static void save(MineGitConfig config) {
        write(path(), config.withDefaults());
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the file was written.
     */
    private static void write(Path path, MineGitConfig config) {
        try {
            // Creates the config directory first so the initial write cannot fail on a missing
            // parent.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            MineGitMod.LOGGER.error("Failed to write MineGit config", exception);
        }
    }

    /**
     * Builds a new instance on each call; withDefaults draws every fallback from it.
     */
    public static MineGitConfig defaults() {
        return new MineGitConfig(
                "ExampleOwner",
                "https://discord.com/api/webhooks/WEBHOOK_ID/WEBHOOK_TOKEN",
                "https://discord.com/api/webhooks/ARCHIVE_WEBHOOK_ID/ARCHIVE_WEBHOOK_TOKEN",
                "minecraft:breeze_rod",
                "minecraft:blaze_rod",
                "minecraft:nether_star",
                "minecraft:book",
                "minecraft:stick",
                "minecraft:bundle",
                "minecraft:barrier",
                500,
                0.5D,
                0.3D,
                50,
                20,
                "fast_heavy"
        );
    }

    /**
     * Returns a copy in which null or blank strings and non-positive numbers take the default,
     * e.g. previewLimit -5 becomes 500 and layerLoadingDelaySeconds 0 becomes 0.5.
     * previewTransparencyPercent is passed with bounds 1 and 100 to class_3532.method_15340.
     * saveMode is reduced to one of two values.
     */
    public MineGitConfig withDefaults() {
        MineGitConfig defaults = defaults();
        return new MineGitConfig(
                blankOr(ownerName, defaults.ownerName()),
                blankOr(webhookUrl, defaults.webhookUrl()),
                blankOr(archiveWebhookUrl, defaults.archiveWebhookUrl()),
                blankOr(saverItemId, defaults.saverItemId()),
                blankOr(loaderItemId, defaults.loaderItemId()),
                blankOr(configItemId, defaults.configItemId()),
                blankOr(repositoryItemId, defaults.repositoryItemId()),
                blankOr(rotateItemId, defaults.rotateItemId()),
                blankOr(randomizerItemId, defaults.randomizerItemId()),
                blankOr(undoItemId, defaults.undoItemId()),
                Math.max(1, previewLimit <= 0 ? defaults.previewLimit() : previewLimit),
                layerLoadingDelaySeconds <= 0.0D ? defaults.layerLoadingDelaySeconds() : layerLoadingDelaySeconds,
                previewSize <= 0.0D ? defaults.previewSize() : previewSize,
                class_3532.method_15340(previewTransparencyPercent <= 0 ? defaults.previewTransparencyPercent() : previewTransparencyPercent, 1, 100),
                Math.max(1, undoLimit <= 0 ? defaults.undoLimit() : undoLimit),
                resolveSaveMode(saveMode, defaults.saveMode())
        );
    }

    /**
     * Only "slow_light", ignoring case, selects this mode; every other value, including null,
     * counts as the fast mode.
     */
    public boolean slowAndLightSaveMode() {
        return "slow_light".equalsIgnoreCase(saveMode);
    }

    private static String blankOr(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Normalizes to lower case and two values: "SLOW_LIGHT" becomes "slow_light", while "medium"
     * or a blank value becomes "fast_heavy".
     */
    private static String resolveSaveMode(String value, String fallback) {
        String mode = blankOr(value, fallback);
        return "slow_light".equalsIgnoreCase(mode) ? "slow_light" : "fast_heavy";
    }
}
