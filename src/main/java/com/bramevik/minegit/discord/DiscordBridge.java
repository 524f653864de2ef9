/*
 * Publishes builds to Discord through webhooks and fetches them back. A publish first posts a
 * preview image to the main webhook and takes the returned message id as the build code. It then
 * writes the coded archive to a temp file and uploads it to the archive webhook, either whole or
 * as text parts. Finally it edits the preview message to carry a small JSON manifest that points
 * at the upload, and records the resulting URL in BuildStorage's remote index. Pulling reverses
 * this: it reads the preview message, follows the manifest's archiveUrl or partUrls, and hands the
 * rebuilt archive text to BuildStorage.
 */
package com.bramevik.minegit.discord;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.config.MineGitConfig;
import com.bramevik.minegit.model.BuildArchive;
import com.bramevik.minegit.storage.BuildStorage;
import com.bramevik.minegit.storage.RemoteBuildEntry;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

/**
 * Each instance holds one HttpClient. Requests block on the calling thread in pullRemoteBuild and
 * on the common ForkJoin pool in the async methods.
 */
public final class DiscordBridge {
    private static final Gson GSON = new Gson();
    /**
     * Byte size of the serialized archive up to which it is sent as one attachment. For example, a
     * 5,000,000-byte file goes whole, while a 7,000,000-byte one is split.
     */
    private static final int DIRECT_ARCHIVE_BYTE_LIMIT = 6_000_000;
    /**
     * Counted in chars, not bytes, by splitArchiveFile, so the UTF-8 size of a part depends on the
     * characters it holds.
     */
    private static final int PART_CHAR_LIMIT = 4_500_000;
    private final MineGitConfig config;
    private final BuildStorage buildStorage;
    /**
     * Only connection setup is bounded here; each request adds its own 20-second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    public DiscordBridge(MineGitConfig config, BuildStorage buildStorage) {
        this.config = config;
        this.buildStorage = buildStorage;
    }

    /**
     * Same publish, with progress reports discarded.
     */
    public CompletableFuture<PublishedBuild> publishAsync(BuildArchive archive) {
        return publishAsync(archive, percent -> {
        });
    }

    /**
     * Fails at once, with no network call, when the webhook URLs are blank. Otherwise it reports
     * progress from 76 to 100, and any failure is logged and rethrown as IllegalStateException
     * with a single-line message, so the future completes exceptionally.
     */
    public CompletableFuture<PublishedBuild> publishAsync(BuildArchive archive, IntConsumer progress) {
        if (!enabled()) {
            return CompletableFuture.failedFuture(new IOException("Discord upload skipped: set webhookUrl in config/minegit.json."));
        }
        return CompletableFuture.supplyAsync(() -> {
            Path tempArchive = null;
            try {
                progress.accept(76);
                JsonObject previewMessage = postPreviewOnly(archive);
                progress.accept(80);
                // The preview message id becomes the build code.
                String messageId = previewMessage.get("id").getAsString();
                // The code must be set before the archive is written, so that the temp file,
                // attachment names and message text all carry the message id.
                BuildArchive finalized = archive.withCode(messageId);
                tempArchive = writeTempArchive(finalized);
                long size = Files.size(tempArchive);
                String archiveUrl;
                // Small archives are uploaded whole; larger ones are split into parts listed in a manifest.
                if (size <= DIRECT_ARCHIVE_BYTE_LIMIT) {
                    archiveUrl = uploadArchiveFile(messageId, tempArchive);
                    progress.accept(92);
                    editMessageWithArchiveReference(messageId, finalized, archiveUrl);
                } else {
                    List<String> partUrls = uploadArchiveParts(messageId, tempArchive, progress);
                    JsonObject response = editMessageWithManifest(messageId, finalized, partUrls);
                    // In this branch the URL is that of the manifest attached to the preview
                    // message, not of the archive itself; resolveArchiveJson follows either form
                    // on pull.
                    archiveUrl = archiveAttachmentUrl(response);
                }
                if (archiveUrl == null) {
                    throw new IOException("Discord upload failed: Discord did not return the uploaded archive URL.");
                }
                // Read-modify-write of the whole index; an entry already stored under the same
                // code is replaced.
                Map<String, RemoteBuildEntry> index = buildStorage.readRemoteIndex();
                index.put(messageId, new RemoteBuildEntry(messageId, archiveUrl));
                buildStorage.writeRemoteIndex(index);
                progress.accept(100);
                return new PublishedBuild(finalized, archiveUrl);
            } catch (Exception exception) {
                MineGitMod.LOGGER.error("MineGit Discord publish failed", exception);
                throw new IllegalStateException(safeMessage(exception), exception);
            } finally {
                // Removed whether or not the upload succeeded, so a failure leaves no file behind.
                if (tempArchive != null) {
                    tempArchive.toFile().delete();
                }
            }
        });
    }

    /**
     * Re-uploads an archive under an existing code without posting a new preview; the code is used
     * as the id of the preview message to edit. Progress is discarded, and the index entry for the
     * code is overwritten with the new URL.
     */
    public CompletableFuture<PublishedBuild> updateRepositoryAsync(String code, BuildArchive archive) {
        if (!enabled()) {
            return CompletableFuture.failedFuture(new IOException("Discord upload skipped: set webhookUrl in config/minegit.json."));
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                BuildArchive finalized = archive.withCode(code);
                UploadedArchive uploaded = uploadArchive(finalized, percent -> {
                });
                Map<String, RemoteBuildEntry> index = buildStorage.readRemoteIndex();
                index.put(code, new RemoteBuildEntry(code, uploaded.archiveUrl()));
                buildStorage.writeRemoteIndex(index);
                return new PublishedBuild(finalized, uploaded.archiveUrl());
            } catch (Exception exception) {
                MineGitMod.LOGGER.error("MineGit Discord repository update failed", exception);
                throw new IllegalStateException(safeMessage(exception), exception);
            }
        });
    }

    /**
     * Blocking counterpart to the publishes. The code is looked up as a message id on the preview
     * webhook and its .json attachment is downloaded. resolveArchiveJson then expands a manifest
     * into the full archive text before BuildStorage imports it.
     */
    public void pullRemoteBuild(String code) throws IOException, InterruptedException {
        if (!enabled()) {
            throw new IOException("MineGit Discord integration is disabled.");
        }
        JsonObject message = fetchWebhookMessage(code);
        String archiveUrl = archiveAttachmentUrl(message);
        // Also covers a message with no .json attachment, such as one still showing only the
        // preview.
        if (archiveUrl == null || archiveUrl.isBlank()) {
            throw new IOException("Build code not found on the webhook.");
        }
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(archiveUrl))
            .GET()
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division accepts any 2xx status: 204 / 100 is 2, while 302 / 100 is 3 and fails.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Discord returned " + response.statusCode());
        }
        buildStorage.importRemote(code, resolveArchiveJson(response.body()));
    }

    /**
     * Uses the same size split as publishAsync, but edits the message named by the archive's own
     * code. The finally block deletes the temp file whether or not the upload succeeds.
     */
    private UploadedArchive uploadArchive(BuildArchive archive, IntConsumer progress) throws IOException, InterruptedException {
        Path tempArchive = writeTempArchive(archive);
        try {
            long size = Files.size(tempArchive);
            if (size <= DIRECT_ARCHIVE_BYTE_LIMIT) {
                String archiveUrl = uploadArchiveFile(archive.metadata().code(), tempArchive);
                editMessageWithArchiveReference(archive.metadata().code(), archive, archiveUrl);
                if (archiveUrl == null) {
                    throw new IOException("Discord upload failed: Discord did not return the uploaded file URL.");
                }
                return new UploadedArchive(archive.metadata().code(), archiveUrl);
            }
            List<String> partUrls = uploadArchiveParts(archive.metadata().code(), tempArchive, progress);
            JsonObject response = editMessageWithManifest(archive.metadata().code(), archive, partUrls);
            String archiveUrl = archiveAttachmentUrl(response);
            if (archiveUrl == null) {
                throw new IOException("Discord upload failed: Discord did not return the manifest URL.");
            }
            return new UploadedArchive(archive.metadata().code(), archiveUrl);
        } finally {
            Files.deleteIfExists(tempArchive);
        }
    }

    /**
     * Rewrites only the text of the preview message with a JSON PATCH; a non-2xx reply raises
     * IOException carrying Discord's response body.
     */
    private void editMessage(String messageId, BuildArchive archive) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("content", formatContent(archive));
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(previewMessageUri(messageId))
            .header("Content-Type", "application/json")
            .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException(response.body());
        }
    }

    /**
     * Posts the first message of a publish, holding placeholder text and the rendered preview
     * image. With wait=true, Discord replies with the created message, whose id the caller needs.
     */
    private JsonObject postPreviewOnly(BuildArchive archive) throws IOException, InterruptedException {
        // A random boundary per request makes it unlikely that the delimiter appears inside the
        // PNG bytes or JSON text.
        String boundary = "minegit-" + UUID.randomUUID();
        byte[] previewBytes = BuildPreviewRenderer.renderDirectionalPng(archive);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JsonObject payload = new JsonObject();
        payload.addProperty("content", "Preparing MineGit upload...");
        JsonArray attachments = new JsonArray();
        JsonObject previewAttachment = new JsonObject();
        // Attachment id 0 ties this metadata entry to the files[0] part written below.
        previewAttachment.addProperty("id", 0);
        previewAttachment.addProperty("filename", "preview.png");
        attachments.add(previewAttachment);
        payload.add("attachments", attachments);
        appendField(body, boundary, "payload_json", GSON.toJson(payload));
        appendFile(body, boundary, "files[0]", "preview.png", "image/png", previewBytes);
        // The closing delimiter, with trailing dashes, ends the multipart body; without it the
        // form is incomplete.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(previewWebhookUrl() + "?wait=true"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException(response.body());
        }
        return GSON.fromJson(response.body(), JsonObject.class);
    }

    /**
     * Turns the placeholder preview into the final post. It sends the full metadata text, a
     * re-rendered preview as files[0], and a <code>.json reference manifest as files[1] that
     * points at the archive on the archive webhook. Returns the edited message as Discord sends it
     * back.
     */
    private JsonObject editMessageWithArchiveReference(String messageId, BuildArchive archive, String archiveUrl) throws IOException, InterruptedException {
        String boundary = "minegit-" + UUID.randomUUID();
        byte[] previewBytes = BuildPreviewRenderer.renderDirectionalPng(archive);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JsonObject payload = new JsonObject();
        payload.addProperty("content", formatContent(archive));
        JsonArray attachments = new JsonArray();
        JsonObject previewAttachment = new JsonObject();
        previewAttachment.addProperty("id", 0);
        previewAttachment.addProperty("filename", "preview.png");
        attachments.add(previewAttachment);
        JsonObject buildAttachment = new JsonObject();
        buildAttachment.addProperty("id", 1);
        // The .json suffix is what archiveAttachmentUrl looks for when the message is read back.
        buildAttachment.addProperty("filename", archive.metadata().code() + ".json");
        attachments.add(buildAttachment);
        payload.add("attachments", attachments);
        appendField(body, boundary, "payload_json", GSON.toJson(payload));
        appendFile(body, boundary, "files[0]", "preview.png", "image/png", previewBytes);
        appendFile(body, boundary, "files[1]", archive.metadata().code() + ".json", "application/json", archiveReferenceManifest(archive, archiveUrl).getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(previewMessageUri(messageId))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .method("PATCH", HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException(response.body());
        }
        return GSON.fromJson(response.body(), JsonObject.class);
    }

    /**
     * Same edit as editMessageWithArchiveReference, but the attached manifest lists the URL of
     * every uploaded part in upload order, which is the order in which they are joined on pull.
     */
    private JsonObject editMessageWithManifest(String messageId, BuildArchive archive, List<String> partUrls) throws IOException, InterruptedException {
        String boundary = "minegit-" + UUID.randomUUID();
        byte[] previewBytes = BuildPreviewRenderer.renderDirectionalPng(archive);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JsonObject payload = new JsonObject();
        payload.addProperty("content", formatContent(archive));
        JsonArray attachments = new JsonArray();
        JsonObject previewAttachment = new JsonObject();
        previewAttachment.addProperty("id", 0);
        previewAttachment.addProperty("filename", "preview.png");
        attachments.add(previewAttachment);
        JsonObject manifestAttachment = new JsonObject();
        manifestAttachment.addProperty("id", 1);
        manifestAttachment.addProperty("filename", archive.metadata().code() + ".json");
        attachments.add(manifestAttachment);
        payload.add("attachments", attachments);
        appendField(body, boundary, "payload_json", GSON.toJson(payload));
        appendFile(body, boundary, "files[0]", "preview.png", "image/png", previewBytes);
        appendFile(body, boundary, "files[1]", archive.metadata().code() + ".json", "application/json", archiveManifest(archive, partUrls).getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(previewMessageUri(messageId))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .method("PATCH", HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException(response.body());
        }
        return GSON.fromJson(response.body(), JsonObject.class);
    }

    /**
     * Splits the file first, then uploads the parts one at a time and returns their URLs in part
     * order.
     */
    private List<String> uploadArchiveParts(String code, Path archivePath, IntConsumer progress) throws IOException, InterruptedException {
        List<String> parts = splitArchiveFile(archivePath);
        List<String> urls = new ArrayList<>();
        for (int index = 0; index < parts.size(); index++) {
            // With 3 parts, progress goes 86, 92, 98: 80 + round(1·18/3), then 80 + round(2·18/3),
            // then 80 + round(3·18/3). The min(98, …) cap leaves 100 for the end of publishAsync.
            urls.add(uploadArchivePart(code, index + 1, parts.size(), parts.get(index)));
            // Part uploads cover the 80..98 percent range.
            progress.accept(Math.min(98, 80 + (int) Math.round((index + 1) * 18.0D / parts.size())));
        }
        return urls;
    }

    /**
     * index is 1-based, so a three-part upload names its files <code>.part1.txt to
     * <code>.part3.txt and labels them 1/3 to 3/3. Returns the URL of the single attachment, or
     * null when the reply carries none.
     */
    private String uploadArchivePart(String code, int index, int total, String content) throws IOException, InterruptedException {
        String boundary = "minegit-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JsonObject payload = new JsonObject();
        payload.addProperty("content", "MineGit part " + index + "/" + total + " for " + code);
        JsonArray attachments = new JsonArray();
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", 0);
        attachment.addProperty("filename", code + ".part" + index + ".txt");
        attachments.add(attachment);
        payload.add("attachments", attachments);
        appendField(body, boundary, "payload_json", GSON.toJson(payload));
        appendFile(body, boundary, "files[0]", code + ".part" + index + ".txt", "text/plain", content.getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(archiveWebhookUrl() + "?wait=true"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException(response.body());
        }
        JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
        return firstAttachmentUrl(json);
    }

    /**
     * Posts the whole archive file to the archive webhook as <code>.json, so the returned URL
     * points at the archive itself, not at a manifest. The file is read fully into memory; callers
     * use this only for files at or below DIRECT_ARCHIVE_BYTE_LIMIT.
     */
    private String uploadArchiveFile(String code, Path archivePath) throws IOException, InterruptedException {
        String boundary = "minegit-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JsonObject payload = new JsonObject();
        payload.addProperty("content", "MineGit archive for " + code);
        JsonArray attachments = new JsonArray();
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", 0);
        attachment.addProperty("filename", code + ".json");
        attachments.add(attachment);
        payload.add("attachments", attachments);
        appendField(body, boundary, "payload_json", GSON.toJson(payload));
        appendFile(body, boundary, "files[0]", code + ".json", "application/json", Files.readAllBytes(archivePath));
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(archiveWebhookUrl() + "?wait=true"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException(response.body());
        }
        return firstAttachmentUrl(GSON.fromJson(response.body(), JsonObject.class));
    }

    /**
     * Reads a message previously posted through the preview webhook, by its id. On failure only
     * the status goes into the error, not the body.
     */
    private JsonObject fetchWebhookMessage(String messageId) throws IOException, InterruptedException {
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(previewMessageUri(messageId))
            .GET()
            .timeout(Duration.ofSeconds(20))
            .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Discord returned " + response.statusCode());
        }
        return GSON.fromJson(response.body(), JsonObject.class);
    }

    /**
     * Both URLs must be non-blank, but since archiveWebhookUrl falls back to webhookUrl, in effect
     * only webhookUrl has to be set.
     */
    private boolean enabled() {
        return previewWebhookUrl() != null && !previewWebhookUrl().isBlank() && archiveWebhookUrl() != null && !archiveWebhookUrl().isBlank();
    }

    /**
     * Message endpoint under the preview webhook, used both to GET and to PATCH the preview
     * message.
     */
    private URI previewMessageUri(String messageId) {
        return URI.create(previewWebhookUrl() + "/messages/" + messageId);
    }

    private String previewWebhookUrl() {
        return config.webhookUrl();
    }

    /**
     * A blank or missing archive webhook sends archive uploads to the preview webhook as well.
     */
    private String archiveWebhookUrl() {
        String archiveWebhook = config.archiveWebhookUrl();
        return archiveWebhook == null || archiveWebhook.isBlank() ? config.webhookUrl() : archiveWebhook;
    }

    /**
     * Each field sits in its own code block, separated by the platform line separator. After
     * withCode, the GitCode shown is the preview message id.
     */
    private static String formatContent(BuildArchive archive) {
        return "```Name: " + archive.metadata().name() + "```"
            + System.lineSeparator()
            + "```Description: " + archive.metadata().description() + "```"
            + System.lineSeparator()
            + "```Creator: " + archive.metadata().creator() + "```"
            + System.lineSeparator()
            + "```Created: " + archive.metadata().createdAt() + "```"
            + System.lineSeparator()
            + "```GitCode: " + archive.metadata().code() + "```";
    }

    /**
     * Writes one text part of a multipart/form-data body: boundary line, Content-Disposition
     * header, blank line, value, CRLF. Callers write payload_json first, then the files.
     */
    private static void appendField(ByteArrayOutputStream body, String boundary, String name, String value) throws IOException {
        body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(value.getBytes(StandardCharsets.UTF_8));
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Like appendField, but adds filename and Content-Type headers and writes raw bytes, so binary
     * content such as PNG data passes unchanged.
     */
    private static void appendFile(ByteArrayOutputStream body, String boundary, String name, String filename, String contentType, byte[] value) throws IOException {
        body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(value);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Picks the first attachment whose filename ends in .json, skipping preview.png. Returns null
     * when the message has no attachments or none of them match.
     */
    private static String archiveAttachmentUrl(JsonObject response) {
        JsonArray attachments = response.getAsJsonArray("attachments");
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }
        for (int index = 0; index < attachments.size(); index++) {
            JsonObject attachment = attachments.get(index).getAsJsonObject();
            String filename = attachment.get("filename").getAsString();
            if (filename.endsWith(".json")) {
                return attachment.get("url").getAsString();
            }
        }
        return null;
    }

    /**
     * Used for replies to single-file posts, where the only attachment is the uploaded file.
     */
    private static String firstAttachmentUrl(JsonObject response) {
        JsonArray attachments = response.getAsJsonArray("attachments");
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }
        return attachments.get(0).getAsJsonObject().get("url").getAsString();
    }

    // Follows a manifest (single archive reference or list of parts); anything else is returned as-is.
    private String resolveArchiveJson(String payload) throws IOException, InterruptedException {
        // Gson yields null for empty input; in that case the payload is handed back unchanged.
        JsonObject json = GSON.fromJson(payload, JsonObject.class);
        if (json == null) {
            return payload;
        }
        // A reference manifest points at one whole archive, so one GET returns it.
        if (json.has("archiveUrl")) {
            HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(json.get("archiveUrl").getAsString()))
                .GET()
                .timeout(Duration.ofSeconds(20))
                .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Discord returned " + response.statusCode() + " while reading archive.");
            }
            return response.body();
        }
        // An object with neither key is taken to be the archive itself.
        if (!json.has("partUrls")) {
            return payload;
        }
        StringBuilder archive = new StringBuilder();
        JsonArray partUrls = json.getAsJsonArray("partUrls");
        // Parts are fetched in list order and appended without separators, restoring the text that
        // splitArchiveFile cut apart.
        for (int index = 0; index < partUrls.size(); index++) {
            String url = partUrls.get(index).getAsString();
            HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url))
                .GET()
                .timeout(Duration.ofSeconds(20))
                .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Discord returned " + response.statusCode() + " while reading build parts.");
            }
            archive.append(response.body());
        }
        return archive.toString();
    }

    /**
     * Splits the file into strings of at most PART_CHAR_LIMIT chars, one per read call. For
     * example, a 10,000,000-char file gives parts of 4,500,000, 4,500,000 and 1,000,000 chars when
     * each read fills its request.
     */
    private static List<String> splitArchiveFile(Path archivePath) throws IOException {
        List<String> parts = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(archivePath)) {
            char[] buffer = new char[PART_CHAR_LIMIT];
            int kept = 0;
            int read;
            // Each read starts at offset kept, so a high surrogate carried in buffer[0] is
            // followed by new data, and the request shrinks by one char.
            while ((read = reader.read(buffer, kept, PART_CHAR_LIMIT - kept)) != -1) {
                int end = kept + read;
                // A part never ends inside a surrogate pair: its high half starts the next part.
                kept = end > 1 && Character.isHighSurrogate(buffer[end - 1]) ? 1 : 0;
                // Example: if a full read ends with a high surrogate at buffer[4,499,999], kept is
                // 1. The part then takes the first 4,499,999 chars, and the next read begins at
                // index 1.
                parts.add(new String(buffer, 0, end - kept));
                // Copies the last char to the front for the next round. It matters only when kept
                // is 1; otherwise the next read overwrites index 0.
                buffer[0] = buffer[end - 1];
            }
        }
        return parts;
    }

    /**
     * Serializes the whole archive with Gson into a temp file that the caller must delete.
     * Files.newBufferedWriter writes UTF-8 by default, matching how splitArchiveFile reads it
     * back.
     */
    private Path writeTempArchive(BuildArchive archive) throws IOException {
        Path temp = Files.createTempFile("minegit-" + archive.metadata().code(), ".json");
        try (BufferedWriter writer = Files.newBufferedWriter(temp)) {
            GSON.toJson(archive, writer);
        }
        return temp;
    }

    /**
     * Manifest written to the preview message when an archive is split. type marks it as a
     * manifest, and partUrls is the key resolveArchiveJson follows.
     */
    private static String archiveManifest(BuildArchive archive, List<String> partUrls) {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("code", archive.metadata().code());
        manifest.addProperty("type", "minegit_manifest");
        JsonArray urls = new JsonArray();
        for (String partUrl : partUrls) {
            urls.add(partUrl);
        }
        manifest.add("partUrls", urls);
        return GSON.toJson(manifest);
    }

    /**
     * Manifest for a whole-file upload; resolveArchiveJson recognizes it by the archiveUrl key.
     */
    private static String archiveReferenceManifest(BuildArchive archive, String archiveUrl) {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("code", archive.metadata().code());
        manifest.addProperty("type", "minegit_manifest");
        manifest.addProperty("archiveUrl", archiveUrl);
        return GSON.toJson(manifest);
    }

    /**
     * Collapses line breaks so the message fits on one line, as with an HTTP error body that
     * contains newlines. A null or blank message becomes "unknown error".
     */
    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return "unknown error";
        }
        return message.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Result of uploadArchive: the code the archive was uploaded under and the URL recorded in the
     * remote index.
     */
    private record UploadedArchive(String messageId, String archiveUrl) {
    }
}
