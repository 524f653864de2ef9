/*
 * Drives a started TestGame with typed commands against a local WebhookServer. Builds are
 * published, their local JSON under builds() is deleted, and they are fetched back by code, so the
 * download path must reproduce an equal BuildArchive. The game and server are shared by every
 * test, so the building tests use separate x ranges (0, 20, 100) and end with /minegit unload.
 * Posted messages are read back over HTTP through the server's /messages/<code> path.
 */
package com.bramevik.minegit.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.TestGame;
import com.bramevik.minegit.client.ClientRepositoryState;
import com.bramevik.minegit.model.BuildArchive;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebhookServer;

/**
 * Save, repository update and fetching a remote code, against the webhook stand-in on a free
 * local port.
 */
class DiscordPublishTest {
    private static WebhookServer webhook;
    private static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the game is started with the resulting URL.
        webhook = new WebhookServer(0);
        game = TestGame.start(webhook.webhookUrl(), null);
    }

    @AfterAll
    static void stop() {
        webhook.stop();
    }

    @Test
    void publishedBuildIsPulledBackByItsCode() throws Exception {
        game.input("setblock 0 64 0 minecraft:stone", "setblock 1 64 0 minecraft:oak_stairs[facing=west]", "setblock 0 65 0 minecraft:glass");
        // The box spans x 0 to 1 and y 64 to 65 at z 0, taking in all three placed blocks.
        String code = publish("Tower", "0 64 0 1 65 0");
        assertTrue(game.output.contains("[actionbar] Saving 92%"));
        assertTrue(game.output.contains("[actionbar] Saving 100% Done"));
        // After a first publish, the repository index entry under the same code has its first
        // version labelled Version V0.1.
        assertEquals("Version V0.1", MineGitMod.buildStorage().readRepositoryIndex().get(code).versions().get(0).label());
        game.input("");
        assertTrue(ClientRepositoryState.find(code) != null);

        BuildArchive published = MineGitMod.buildStorage().load(code);
        assertEquals(code, published.metadata().code());
        // Removing the local copy forces the fetch below to get the build from the webhook instead
        // of reading the file.
        Files.delete(game.builds().resolve(code + ".json"));
        game.await("/minegit fetch " + code, "100% Done");
        assertEquals(published, MineGitMod.buildStorage().load(code));

        JsonObject message = get(webhook.webhookUrl() + "/messages/" + code);
        // The first attachment of the posted message is the preview image, read straight from its
        // URL.
        String previewUrl = message.getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
        BufferedImage preview = ImageIO.read(URI.create(previewUrl).toURL());
        assertEquals(674, preview.getWidth());
        assertEquals(692, preview.getHeight());
        // The stone lies west of the stairs: left in the South view, right in the North view.
        assertEquals(preview.getRGB(169, 192), preview.getRGB(187, 510));
        assertTrue(message.get("content").getAsString().contains("GitCode: " + code));
        game.input("/minegit unload");
    }

    @Test
    void repositoryUpdateIsPulledAsTheLatest() throws Exception {
        game.input("setblock 20 64 0 minecraft:stone");
        // Saving the repository under the published code keeps that code pointing at the newest
        // build. The first version entry has a code of its own that still loads the stone
        // snapshot.
        String code = publish("Shed", "20 64 0 20 64 0");
        game.input("setblock 20 64 0 minecraft:dirt");
        game.await("/minegit save_repo " + code + " false " + TestGame.base64("Shed") + " - - 20 64 0 20 64 0",
                "without changing its public code.");
        String firstVersion = MineGitMod.buildStorage().readRepositoryIndex().get(code).versions().get(0).code();
        assertEquals("minecraft:stone", MineGitMod.buildStorage().load(firstVersion).blocks().get(0).blockId());

        Files.delete(game.builds().resolve(code + ".json"));
        game.await("/minegit fetch " + code, "100% Done");
        assertEquals("minecraft:dirt", MineGitMod.buildStorage().load(code).blocks().get(0).blockId());
        game.input("/minegit unload");
    }

    @Test
    void archiveOverTheDirectLimitIsSplitAndJoinedAgain() throws Exception {
        class_2680 stairs = class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:oak_stairs")).method_9564();
        // Fills 36 by 34 by 36 = 44,064 oak stair blocks at x 100 to 135, y 0 to 33 and z 0 to 35,
        // the same box published below and the count checked at the end.
        for (int x = 0; x < 36; x++) {
            for (int y = 0; y < 34; y++) {
                for (int z = 0; z < 36; z++) {
                    game.game.server.world().method_8652(new class_2338(100 + x, y, z), stairs, 3);
                }
            }
        }
        String code = publish("Big", "100 0 0 135 33 35");
        assertTrue(game.output.contains("[actionbar] Saving 98%"));
        JsonObject message = get(webhook.webhookUrl() + "/messages/" + code);
        // For an archive this large, the second attachment is a manifest whose partUrls must list
        // two parts.
        String manifestUrl = message.getAsJsonArray("attachments").get(1).getAsJsonObject().get("url").getAsString();
        assertEquals(2, JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(manifestUrl)).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().getAsJsonArray("partUrls").size());

        BuildArchive published = MineGitMod.buildStorage().load(code);
        Files.delete(game.builds().resolve(code + ".json"));
        game.await("/minegit fetch " + code, "[feedback] MineGit loaded blueprint Big");
        assertEquals(published, MineGitMod.buildStorage().load(code));
        assertEquals(36 * 34 * 36, published.blocks().size());
        game.input("/minegit unload");
    }

    @Test
    void unknownCodeIsReported() throws Exception {
        // A code the webhook never saw must report an error and leave no file behind.
        game.await("/minegit fetch 424242", "[error] MineGit could not load code 424242");
        assertFalse(Files.exists(game.builds().resolve("424242.json")));
    }

    private static String publish(String name, String box) throws Exception {
        // Codes are listed before saving and again after the Saving 100% Done line, so the set
        // difference proves that exactly one new code was stored, the one named in the reply.
        Set<String> before = game.codes();
        String line = game.await("/minegit save false " + TestGame.base64(name) + " - - " + box, "to Discord with code ");
        // The code is the last word of the reply with its final character dropped, so a line
        // ending "with code 777." gives 777.
        String code = line.substring(line.lastIndexOf(' ') + 1, line.length() - 1);
        game.awaitOutput("[actionbar] Saving 100% Done");
        Set<String> added = game.codes();
        added.removeAll(before);
        assertEquals(Set.of(code), added);
        return code;
    }

    /**
     * Sends a plain GET and parses the body as a JSON object without checking the status code.
     */
    private static JsonObject get(String url) throws Exception {
        return JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }
}
