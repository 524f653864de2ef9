// The game stand-in's launcher: loads the mod from fabric.mod.json as Fabric does, starts an
// integrated game (server, world, one player, client) and runs it at 20 ticks a second on one
// game thread, reading the player's input lines (see Console) from standard input.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1661;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

public final class Launcher {
    private static final String END_OF_INPUT = "\0end";

    public final MinecraftServer server = new MinecraftServer();
    public final class_3222 player;
    public final class_310 client;
    public final class_746 clientPlayer;
    int waitTicks;

    private Launcher(String playerName) throws ReflectiveOperationException {
        JsonObject mod = readModJson();
        // Entries are read only as plain strings, all main entries before all client ones. Unlike
        // Fabric Loader, an entry written as an object with an adapter, or one that names a field
        // or method with ::, fails here.
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        class_7157 registryAccess = new class_7157() {
        };
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(server.dispatcher(), registryAccess, class_2170.class_5364.INTEGRATED);
        }

        class_1661 inventory = new class_1661();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        player = new class_3222(server.world(), playerName, inventory);
        client = new class_310(new class_634(command -> server.execute(() -> runCommand(command))));
        client.field_1687 = new class_638();
        clientPlayer = new class_746(client.field_1687, playerName, inventory);
        player.setUuid(uuid);
        clientPlayer.setUuid(uuid);
        Console.teleport(this, 0.5D, 64.0D, 0.5D, 0.0F);

        server.method_3760().method_14571().add(player);
        client.field_1724 = clientPlayer;
        PacketSender sender = new PacketSender() {
        };
        // Only the join event is raised. Fabric's INIT and DISCONNECT connection events never fire
        // here.
        for (ServerPlayConnectionEvents.Join join : ServerPlayConnectionEvents.JOIN.listeners()) {
            join.onPlayReady(new class_3244(player), sender, server);
        }
    }

    public static Launcher start(String playerName) throws ReflectiveOperationException {
        return new Launcher(playerName);
    }

    private static JsonObject readModJson() {
        try (var stream = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (stream == null) {
                throw new IllegalStateException("No fabric.mod.json on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Runs a chat command on the server as the player, printing a syntax error as the game does.
     * The player hosts this world with cheats on, so has the owner's permission level 4.
     */
    public void runCommand(String command) {
        try {
            server.dispatcher().execute(command, new class_2168(server, player, 4));
        } catch (CommandSyntaxException exception) {
            Output.print("syntax", exception.getMessage());
        } catch (RuntimeException exception) {
            Output.print("error", "An unexpected error occurred trying to execute that command: " + exception);
        }
    }

    /**
     * One game tick: the server's tasks, the client's tasks, then the end of the client tick. The
     * attack key is held for one tick only.
     */
    public void tick() {
        // Server work and client work run one after the other on this one thread, while the game
        // runs the integrated server on a thread of its own.
        server.runTasks();
        client.runTasks();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(client);
        }
        client.field_1690.field_1886.setPressed(false);
    }

    public static void main(String[] args) throws Exception {
        Launcher game = start(args.length > 0 ? args[0] : "Player");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
            }
            lines.add(END_OF_INPUT);
        }, "input");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            game.tick();
            if (game.waitTicks > 0) {
                game.waitTicks--;
            } else {
                String line = lines.poll();
                if (END_OF_INPUT.equals(line) || line != null && !Console.run(game, line)) {
                    break;
                }
            }
            nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            }
        }
    }
}
