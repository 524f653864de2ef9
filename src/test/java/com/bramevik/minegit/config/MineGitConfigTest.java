/*
 * Runs the whole config lifecycle as one ordered test in a fresh temp directory that the
 * fabric.configDir property points at. Mod initialization must create minegit.json equal to
 * MineGitConfig.defaults(). Then load() is given out-of-range values, a complete file and
 * truncated JSON in turn, each step overwriting the same file. The property is JVM-wide and never
 * cleared here, so it stays set for later tests in the same run.
 */
package com.bramevik.minegit.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.client.ClientToolState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * minegit.json is created with defaults, normalized on load, and rewritten only when normalizing
 * changed it.
 */
class MineGitConfigTest {
    @Test
    void createsDefaultsNormalizesAndLeavesACompleteFileAlone() throws Exception {
        Path dir = Files.createTempDirectory("minegit-config");
        System.setProperty("fabric.configDir", dir.toString());
        Path file = dir.resolve("minegit.json");

        // Initialization must both write the file and hold the same values in MineGitMod.config().
        new MineGitMod().onInitialize();
        assertEquals(MineGitConfig.defaults(), new Gson().fromJson(Files.readString(file), MineGitConfig.class));
        assertEquals(MineGitConfig.defaults(), MineGitMod.config());

        // Each value here is blank, out of range, upper-case or missing (loaderItemId). The
        // assertions expect the file itself to be rewritten with replacements, while the valid
        // layerLoadingDelaySeconds of 2.5 and saverItemId survive.
        Files.writeString(file, "{\"ownerName\":\" \",\"previewLimit\":-3,\"undoLimit\":0,\"previewTransparencyPercent\":250,"
                + "\"layerLoadingDelaySeconds\":2.5,\"saveMode\":\"SLOW_LIGHT\",\"saverItemId\":\"minecraft:stick\"}");
        MineGitConfig normalized = MineGitConfig.load();
        JsonObject written = new Gson().fromJson(Files.readString(file), JsonObject.class);
        assertEquals("ExampleOwner", written.get("ownerName").getAsString());
        assertEquals(500, written.get("previewLimit").getAsInt());
        assertEquals(20, written.get("undoLimit").getAsInt());
        assertEquals(100, written.get("previewTransparencyPercent").getAsInt());
        assertEquals(2.5D, written.get("layerLoadingDelaySeconds").getAsDouble());
        assertEquals("slow_light", written.get("saveMode").getAsString());
        assertEquals("minecraft:stick", normalized.saverItemId());
        assertEquals("minecraft:blaze_rod", normalized.loaderItemId());

        String complete = "{\n  \"ownerName\": \"Me\",\n  \"webhookUrl\": \"a\",\n  \"archiveWebhookUrl\": \"b\",\n"
                + "  \"saverItemId\": \"s\",\n  \"loaderItemId\": \"l\",\n  \"configItemId\": \"c\",\n  \"repositoryItemId\": \"r\",\n"
                + "  \"rotateItemId\": \"t\",\n  \"randomizerItemId\": \"z\",\n  \"undoItemId\": \"u\",\n  \"previewLimit\": 7,\n"
                + "  \"layerLoadingDelaySeconds\": 1.0,\n  \"previewSize\": 0.5,\n  \"previewTransparencyPercent\": 10,\n"
                + "  \"undoLimit\": 3,\n  \"saveMode\": \"fast_heavy\"\n}";
        Files.writeString(file, complete);
        // Pinning the modification time to a known value lets the check below catch any rewrite,
        // even one that writes identical text.
        Files.setLastModifiedTime(file, java.nio.file.attribute.FileTime.fromMillis(1_000_000L));
        assertEquals(7, MineGitConfig.load().previewLimit());
        assertEquals(complete, Files.readString(file));
        assertTrue(Files.getLastModifiedTime(file).toMillis() == 1_000_000L);

        // A hand edit with a typo falls back to the defaults and is left for the player to fix.
        Files.writeString(file, "{\"previewLimit\": 7,");
        assertEquals(MineGitConfig.defaults(), MineGitConfig.load());
        assertEquals("{\"previewLimit\": 7,", Files.readString(file));
        // The assertion expects the rotate mode to read ROTATE_90 while minegit-randomizer.json
        // beside the config holds truncated JSON.
        Files.writeString(dir.resolve("minegit-randomizer.json"), "{\"rotateMode\": ");
        assertEquals(ClientToolState.RotateMode.ROTATE_90, ClientToolState.rotateMode());
    }
}
