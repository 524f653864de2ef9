package com.bramevik.minegit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Console;
import stubs.Launcher;
import stubs.Output;

/**
 * Starts the game stand-in once per test JVM, with its own config folder, and plays input lines
 * into it as a player would, keeping what the game prints.
 */
public final class TestGame {
    /**
     * One repository of the player's, with one version, and one of somebody else's.
     */
    public static final String REPOSITORIES = "{\"R1\":{\"repoId\":\"R1\",\"projectName\":\"Tower\",\"creator\":\"Player\","
            + "\"versions\":[{\"label\":\"Version V0.1\",\"code\":\"R1\",\"createdAt\":\"01/01/2026\",\"name\":\"Tower\"}]},"
            + "\"R9\":{\"repoId\":\"R9\",\"projectName\":\"Other\",\"creator\":\"Someone\",\"versions\":[]}}";

    public final Path configDir;
    public final Launcher game;
    public final List<String> output = new CopyOnWriteArrayList<>();

    private TestGame(String minegitJson, String repositoriesJson) throws Exception {
        configDir = Files.createTempDirectory("minegit-test");
        System.setProperty("fabric.configDir", configDir.toString());
        Files.writeString(configDir.resolve("minegit.json"), minegitJson);
        if (repositoriesJson != null) {
            Files.createDirectories(configDir.resolve("minegit"));
            Files.writeString(configDir.resolve("minegit/repositories.json"), repositoriesJson);
        }
        Output.setSink(output::add);
        game = Launcher.start("Player");
    }

    /**
     * Layers every 0.05 s, and the webhook on a local port where nothing listens unless given.
     */
    public static TestGame start(String webhookUrl, String repositoriesJson) throws Exception {
        String webhook = webhookUrl != null ? webhookUrl : "http://127.0.0.1:9/api/webhooks/1/none";
        return new TestGame("{\"ownerName\":\"Tester\",\"webhookUrl\":\"" + webhook + "\",\"archiveWebhookUrl\":\"" + webhook
                + "\",\"previewLimit\":500,\"layerLoadingDelaySeconds\":0.05,\"previewSize\":0.3,"
                + "\"previewTransparencyPercent\":50,\"undoLimit\":20,\"saveMode\":\"fast_heavy\"}", repositoriesJson);
    }

    /**
     * Changes one config value the way the game does it: /minegit config apply.
     */
    public void applyConfig(String key, Object value) {
        com.google.gson.JsonObject json = new com.google.gson.Gson().toJsonTree(MineGitMod.config()).getAsJsonObject();
        json.add(key, new com.google.gson.Gson().toJsonTree(value));
        input("/minegit config apply " + base64(json.toString()), "");
    }

    public static String base64(String text) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Saves the box under the given name and returns the code of the archive the save wrote, once
     * the upload has ended the given way.
     */
    public String save(boolean entities, String name, String box, String uploadEnd) throws Exception {
        java.util.Set<String> before = codes();
        await("/minegit save " + entities + " " + base64(name) + " - - " + box, uploadEnd);
        java.util.Set<String> after = codes();
        after.removeAll(before);
        return after.iterator().next();
    }

    public java.util.Set<String> codes() throws IOException {
        try (var files = Files.list(builds())) {
            return files.map(file -> file.getFileName().toString().replace(".json", ""))
                    .collect(java.util.stream.Collectors.toCollection(java.util.HashSet::new));
        }
    }

    /**
     * Each line is played on the game thread, followed by one tick.
     */
    public TestGame input(String... lines) {
        for (String line : lines) {
            Console.run(game, line);
            game.tick();
        }
        return this;
    }

    /**
     * Plays the line, then runs the game until a printed line contains the text; returns it.
     */
    public String await(String line, String text) throws InterruptedException {
        output.clear();
        input(line);
        return awaitOutput(text);
    }

    public String awaitOutput(String text) throws InterruptedException {
        for (int tick = 0; tick < 400; tick++) {
            for (String printed : output) {
                if (printed.contains(text)) {
                    return printed;
                }
            }
            Thread.sleep(50);
            game.tick();
        }
        throw new AssertionError("No output containing '" + text + "' in " + output);
    }

    /**
     * The lines printed while playing these lines.
     */
    public List<String> lines(String... lines) {
        output.clear();
        input(lines);
        return List.copyOf(output);
    }

    public String block(int x, int y, int z) {
        return lines("block " + x + " " + y + " " + z).get(0).substring("[block] ".length());
    }

    public Path builds() {
        return configDir.resolve("minegit/builds");
    }

    public String read(String relative) throws IOException {
        return Files.readString(configDir.resolve(relative));
    }
}
