// Stand-in for Discord's webhook API (a server that cannot be reached here): a small working
// server on 127.0.0.1 that keeps messages and their attached files in memory. It serves what the
// mod's DiscordBridge calls: POST <webhook>?wait=true (multipart payload_json and files[n]),
// GET and PATCH <webhook>/messages/<id>, and GET of an attachment's url.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebhookServer {
    private static final Gson GSON = new Gson();
    /**
     * Any webhook id and token matches, so every such path is served, whereas Discord answers an
     * unknown webhook or a wrong token with an error.
     */
    private static final Pattern WEBHOOK = Pattern.compile("(/api/webhooks/[^/]+/[^/]+)(?:/messages/(\\d+))?");
    /**
     * Ids grow from the current time, as Discord's snowflakes do, so they are unique and numeric.
     */
    private final AtomicLong nextId = new AtomicLong((System.currentTimeMillis() - 1_420_070_400_000L) << 22);
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Map<String, String> messageWebhooks = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public WebhookServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebhookServer server = new WebhookServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Webhook URL: " + server.webhookUrl());
    }

    public String webhookUrl() {
        return base() + "/api/webhooks/1/stand-in";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher webhook = WEBHOOK.matcher(path);
            if (method.equals("GET") && files.containsKey(path)) {
                respond(exchange, 200, files.get(path));
            } else if (!webhook.matches()) {
                respond(exchange, 404, "{\"message\": \"404: Not Found\"}");
            } else if (webhook.group(2) == null && method.equals("POST")) {
                String id = Long.toString(nextId.incrementAndGet());
                JsonObject message = new JsonObject();
                message.addProperty("id", id);
                message.add("attachments", new JsonArray());
                messages.put(id, message);
                messageWebhooks.put(id, webhook.group(1));
                respond(exchange, 200, GSON.toJson(update(message, exchange)));
            } else if (webhook.group(2) == null || !webhook.group(1).equals(messageWebhooks.get(webhook.group(2)))) {
                respond(exchange, 404, "{\"message\": \"Unknown Message\", \"code\": 10008}");
            } else if (method.equals("GET")) {
                respond(exchange, 200, GSON.toJson(messages.get(webhook.group(2))));
            } else if (method.equals("PATCH")) {
                respond(exchange, 200, GSON.toJson(update(messages.get(webhook.group(2)), exchange)));
            } else {
                // A DELETE of a message gets 405 here, though Discord's webhook API supports
                // deleting a message.
                respond(exchange, 405, "{\"message\": \"405: Method Not Allowed\"}");
            }
        }
    }

    /**
     * Sets the content from the JSON payload, and the attachments it lists: one whose id is the
     * index of an uploaded files[n] part is that new file, any other keeps the message's own
     * attachment with that id. Without a list, new files are added and the others kept.
     */
    private synchronized JsonObject update(JsonObject message, HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = contentType != null && contentType.startsWith("multipart/form-data")
                ? parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9))
                : Map.of("payload_json", new Part(null, body));
        JsonObject payload = GSON.fromJson(new String(parts.get("payload_json").bytes(), StandardCharsets.UTF_8), JsonObject.class);
        // Only content and attachments are kept here. Embeds, username and the other payload
        // fields are ignored, and Discord's limits on content length and request rate are not
        // checked.
        if (payload.has("content")) {
            message.add("content", payload.get("content"));
        }
        JsonArray previous = message.getAsJsonArray("attachments");
        JsonArray attachments = new JsonArray();
        if (payload.has("attachments")) {
            for (JsonElement element : payload.getAsJsonArray("attachments")) {
                JsonObject listed = element.getAsJsonObject();
                Part file = parts.get("files[" + listed.get("id").getAsString() + "]");
                if (file != null) {
                    attachments.add(store(listed.has("filename") ? listed.get("filename").getAsString() : file.filename(), file.bytes()));
                } else {
                    previous.asList().stream().filter(old -> old.getAsJsonObject().get("id").equals(listed.get("id")))
                            .findFirst().ifPresent(attachments::add);
                }
            }
        } else {
            attachments.addAll(previous);
            parts.forEach((name, part) -> {
                if (name.startsWith("files[")) {
                    attachments.add(store(part.filename(), part.bytes()));
                }
            });
        }
        message.add("attachments", attachments);
        return message;
    }

    private JsonObject store(String filename, byte[] bytes) {
        String id = Long.toString(nextId.incrementAndGet());
        String path = "/attachments/" + id + "/" + filename;
        files.put(path, bytes);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", id);
        attachment.addProperty("filename", filename);
        attachment.addProperty("size", bytes.length);
        attachment.addProperty("url", base() + path);
        return attachment;
    }

    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null,
                        Arrays.copyOfRange(body, headerEnd + 4, next - 2)));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int index = from; index <= data.length - pattern.length; index++) {
            for (int offset = 0; offset < pattern.length; offset++) {
                if (data[index + offset] != pattern[offset]) {
                    continue outer;
                }
            }
            return index;
        }
        return -1;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private record Part(String filename, byte[] bytes) {
    }
}
