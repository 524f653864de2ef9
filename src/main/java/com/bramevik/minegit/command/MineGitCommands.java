/*
 * Registers the /minegit command tree and implements each branch. The branches save a selected
 * region and publish it through the Discord bridge, fetch an archive by code into a per-player
 * preview session, and rotate, flip or scale that session. They also place a build layer by layer
 * with undo and redo, place a random code from a stored list, apply config and hand out tool
 * items. All per-player state lives in static concurrent maps keyed by the player's UUID from
 * method_5667. Preview streaming and placement run their layer loop on a virtual thread that only
 * sleeps and queues work, and each layer's work runs inside server.execute. Each job captures a
 * token, and bumping that token makes every still-queued layer of the older job return without
 * acting.
 */
package com.bramevik.minegit.command;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.config.MineGitConfig;
import com.bramevik.minegit.item.MineGitItems;
import com.bramevik.minegit.model.BlockSnapshot;
import com.bramevik.minegit.model.BuildArchive;
import com.bramevik.minegit.model.EntitySnapshot;
import com.bramevik.minegit.model.RepositoryEntry;
import com.bramevik.minegit.model.SelectionBox;
import com.bramevik.minegit.network.BlueprintPayload;
import com.google.gson.Gson;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_7157;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class MineGitCommands {
    /**
     * A command text argument equal to this string decodes to an empty string instead of being
     * Base64 decoded, so optional name, image, description or code lists can be passed as one
     * word.
     */
    private static final String EMPTY_SENTINEL = "-";
    private static final Gson GSON = new Gson();
    /**
     * Upper bound on the estimated JSON size of one "layer" payload. chunkBlocks starts a new
     * chunk before the running estimate would pass it, so one layer can become several payloads.
     */
    private static final int PREVIEW_CHUNK_CHAR_LIMIT = 48_000;

    /**
     * The loaded blueprint per player: the archive as transformed so far plus its anchor. fetch
     * creates the entry, move_here, rotate, flip and scale replace it, and place and unload remove
     * it.
     */
    private static final Map<UUID, PlayerBuildSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Generation counter for preview streams. streamPreview takes the incremented value as its
     * token; place and unload increment it as well, so layers queued by an older stream see a
     * different value and drop out.
     */
    private static final Map<UUID, Integer> PREVIEW_STREAM_TOKENS = new ConcurrentHashMap<>();
    /**
     * Generation counter for placements. startPlacement takes the incremented value as its token,
     * and unload increments it, which stops any layers of a running placement that have not run
     * yet.
     */
    private static final Map<UUID, Integer> PLACEMENT_TOKENS = new ConcurrentHashMap<>();
    /**
     * The code list stored by randomizer set, replaced as a whole each time; placeRandomBuild
     * picks from it.
     */
    private static final Map<UUID, List<String>> RANDOMIZER_CODES = new ConcurrentHashMap<>();
    /**
     * Per-player undo history with the newest record at the tail. pushUndo trims from the head to
     * the configured undoLimit.
     */
    private static final Map<UUID, Deque<UndoRecord>> UNDO_STACKS = new ConcurrentHashMap<>();
    /**
     * Filled by undo, drained by redo, and cleared whenever pushUndo records a new placement.
     */
    private static final Map<UUID, Deque<UndoRecord>> REDO_STACKS = new ConcurrentHashMap<>();
    /**
     * True from fetch until the last preview layer has been sent; fetch refuses to start while it
     * is true. place and unload set it false directly because they cancel the stream.
     */
    private static final Map<UUID, Boolean> PREVIEW_LOADING = new ConcurrentHashMap<>();
    /**
     * True from the start of startPlacement until its final layer or empty-build task runs; fetch,
     * place and randomizer place refuse to start while it is true, and unload resets it.
     */
    private static final Map<UUID, Boolean> PLACEMENT_ACTIVE = new ConcurrentHashMap<>();
    /**
     * Copies of hotbar slots 0-6 taken by enableVisualizer. The presence of an entry is what marks
     * the tools as handed out, and disableVisualizer removes it.
     */
    private static final Map<UUID, List<class_1799>> SAVED_HOTBARS = new ConcurrentHashMap<>();
    /**
     * The stack returned by method_6079 when the tools were handed out; disableVisualizer writes
     * it back into slot 40.
     */
    private static final Map<UUID, class_1799> SAVED_OFFHANDS = new ConcurrentHashMap<>();

    /**
     * Holds only static members and state, so it is not instantiated.
     */
    private MineGitCommands() {
    }

    /**
     * Builds the whole tree under the literal minegit. save and save_repo take every field as one
     * fixed chain, so all arguments must be given in that order. name, image and description are
     * single words that captureArchive passes through decode, so they arrive Base64url encoded or
     * as "-" for empty. Only config apply carries a requires check, method_9259(2), on the source.
     */
    public static void register(
            CommandDispatcher<class_2168> dispatcher,
            class_7157 registries,
            class_2170.class_5364 environment
    ) {
        // scale's percent is bounded to 10..400 at parse time, so scale() never sees values
        // outside that range. The rotate degrees argument is any integer and is normalized later
        // in rotateArchive.
        dispatcher.register(
                class_2170.method_9247("minegit")
                        .then(class_2170.method_9247("save")
                                .then(class_2170.method_9244("includeEntities", BoolArgumentType.bool())
                                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                                .then(class_2170.method_9244("image", StringArgumentType.word())
                                                        .then(class_2170.method_9244("description", StringArgumentType.word())
                                                                .then(class_2170.method_9244("x1", IntegerArgumentType.integer())
                                                                        .then(class_2170.method_9244("y1", IntegerArgumentType.integer())
                                                                                .then(class_2170.method_9244("z1", IntegerArgumentType.integer())
                                                                                        .then(class_2170.method_9244("x2", IntegerArgumentType.integer())
                                                                                                .then(class_2170.method_9244("y2", IntegerArgumentType.integer())
                                                                                                        .then(class_2170.method_9244("z2", IntegerArgumentType.integer())
                                                                                                                .executes(MineGitCommands::save))))))))))))
                        .then(class_2170.method_9247("save_repo")
                                .then(class_2170.method_9244("repoId", StringArgumentType.word())
                                        .then(class_2170.method_9244("includeEntities", BoolArgumentType.bool())
                                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                                        .then(class_2170.method_9244("image", StringArgumentType.word())
                                                                .then(class_2170.method_9244("description", StringArgumentType.word())
                                                                        .then(class_2170.method_9244("x1", IntegerArgumentType.integer())
                                                                                .then(class_2170.method_9244("y1", IntegerArgumentType.integer())
                                                                                        .then(class_2170.method_9244("z1", IntegerArgumentType.integer())
                                                                                                .then(class_2170.method_9244("x2", IntegerArgumentType.integer())
                                                                                                        .then(class_2170.method_9244("y2", IntegerArgumentType.integer())
                                                                                                                .then(class_2170.method_9244("z2", IntegerArgumentType.integer())
                                                                                                                        .executes(MineGitCommands::saveRepository)))))))))))))
                        .then(class_2170.method_9247("fetch")
                                .then(class_2170.method_9244("code", StringArgumentType.word())
                                        .executes(MineGitCommands::fetch)))
                        .then(class_2170.method_9247("give")
                                .then(class_2170.method_9247("saver").executes(context -> give(context, "saver")))
                                .then(class_2170.method_9247("loader").executes(context -> give(context, "loader")))
                                .then(class_2170.method_9247("configs").executes(context -> give(context, "configs")))
                                .then(class_2170.method_9247("repository").executes(context -> give(context, "repository")))
                                .then(class_2170.method_9247("rotate").executes(context -> give(context, "rotate")))
                                .then(class_2170.method_9247("randomizer").executes(context -> give(context, "randomizer")))
                                .then(class_2170.method_9247("undo").executes(context -> give(context, "undo")))
                                .then(class_2170.method_9247("visualizer").executes(context -> give(context, "visualizer")))
                                .then(class_2170.method_9247("all").executes(context -> give(context, "all"))))
                        .then(class_2170.method_9247("move_here")
                                .then(point("x", "y", "z", MineGitCommands::moveHere)))
                        .then(class_2170.method_9247("place")
                                .executes(MineGitCommands::place))
                        .then(class_2170.method_9247("unload")
                                .executes(MineGitCommands::unload))
                        .then(class_2170.method_9247("undo")
                                .executes(MineGitCommands::undo))
                        .then(class_2170.method_9247("redo")
                                .executes(MineGitCommands::redo))
                        .then(class_2170.method_9247("set_undo_name")
                                .then(class_2170.method_9244("redo", BoolArgumentType.bool())
                                        .executes(MineGitCommands::setUndoName)))
                        .then(class_2170.method_9247("visualizer")
                                        .then(class_2170.method_9247("enable").executes(MineGitCommands::enableVisualizer))
                                        .then(class_2170.method_9247("disable").executes(MineGitCommands::disableVisualizer)))
                        .then(class_2170.method_9247("project_book")
                                        .then(class_2170.method_9244("repoId", StringArgumentType.word()).executes(MineGitCommands::giveProjectBook)))
                        .then(class_2170.method_9247("rotate")
                                .then(class_2170.method_9244("degrees", IntegerArgumentType.integer())
                                        .executes(MineGitCommands::rotate)))
                        .then(class_2170.method_9247("scale")
                                .then(class_2170.method_9244("percent", IntegerArgumentType.integer(10, 400))
                                        .executes(MineGitCommands::scale)))
                        .then(class_2170.method_9247("flip")
                                .executes(MineGitCommands::flip))
                        .then(class_2170.method_9247("randomizer")
                                .then(class_2170.method_9247("set")
                                        .then(class_2170.method_9244("codes", StringArgumentType.word())
                                                .executes(MineGitCommands::setRandomizerCodes)))
                                .then(class_2170.method_9247("place")
                                        .then(point("x", "y", "z", MineGitCommands::placeRandomBuild))))
                        .then(class_2170.method_9247("config")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.method_9247("apply")
                                        .then(class_2170.method_9244("payload", StringArgumentType.word())
                                                .executes(MineGitCommands::updateConfig))))
        );
    }

    /**
     * Chains three integer arguments in the order x, y, z and attaches the command only to the
     * last, so the command runs only when all three are given.
     */
    private static ArgumentBuilder<class_2168, ?> point(
            String x,
            String y,
            String z,
            Command<class_2168> command
    ) {
        return class_2170.method_9244(x, IntegerArgumentType.integer())
                .then(class_2170.method_9244(y, IntegerArgumentType.integer())
                        .then(class_2170.method_9244(z, IntegerArgumentType.integer())
                                .executes(command)));
    }

    /**
     * Captures the selection synchronously and writes it to local storage, then starts the Discord
     * publish and returns 1 at once; the result reaches the player later from the future's
     * callbacks. Failures during capture or the local save are caught here and return 0, while
     * failures of the publish itself are reported only through exceptionally.
     */
    private static int save(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        MinecraftServer server = context.getSource().method_9211();
        try {
            // Capture runs on the calling thread, so its progress goes straight to the player
            // without server.execute.
            BuildArchive archive = captureArchive(
                    context,
                    player,
                    percent -> player.method_7353(progressText(percent), true)
            );
            MineGitMod.buildStorage().save(archive);
            // Publish progress is wrapped in server.execute so each message is sent from the
            // server's own task queue, whatever thread the bridge reports from.
            MineGitMod.discordBridge().publishAsync(
                            archive,
                            percent -> server.execute(() -> player.method_7353(progressText(percent), true))
                    )
                    .thenAccept(published -> {
                        try {
                            // The bridge can hand back the archive under a different code. When it
                            // does, the published copy is saved under the new code and the copy
                            // saved before the upload is deleted, so only one local copy remains.
                            if (!published.archive().metadata().code().equals(archive.metadata().code())) {
                                MineGitMod.buildStorage().save(published.archive());
                                MineGitMod.buildStorage().delete(archive.metadata().code());
                            }
                            // The repository record is made from the published archive, so it
                            // carries the code the bridge returned rather than the one first
                            // saved.
                            MineGitMod.buildStorage().recordInitialRepository(published.archive());
                            MineGitMod.syncRepositories(player);
                            player.method_7353(class_2561.method_43470(
                                    "MineGit published " + published.archive().metadata().name()
                                            + " to Discord with code "
                                            + published.archive().metadata().code() + "."
                            ), false);
                            player.method_7353(progressText(100), true);
                        } catch (Exception uploadException) {
                            MineGitMod.LOGGER.error("MineGit post-upload save failed", uploadException);
                            player.method_7353(class_2561.method_43470(
                                    "MineGit uploaded to Discord, but failed to update the local archive."
                            ), false);
                        }
                    })
                    .exceptionally(failure -> {
                        // The failure handed to exceptionally is often a wrapper; its cause, when
                        // there is one, carries the useful message.
                        Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                        player.method_7353(class_2561.method_43470("Discord upload failed: " + cause.getMessage()), false);
                        return null;
                    });
            return 1;
        } catch (Exception exception) {
            MineGitMod.LOGGER.error("MineGit save failed", exception);
            context.getSource().method_9213(class_2561.method_43470("MineGit could not save that build."));
            return 0;
        }
    }

    /**
     * Like save, but with no progress messages. The archive goes through saveRepositoryVersion,
     * and its returned archive, not the captured one, is what updateRepositoryAsync uploads.
     * Capture and local storage errors return 0; upload errors are reported later through
     * exceptionally.
     */
    private static int saveRepository(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        String repoId = StringArgumentType.getString(context, "repoId");
        try {
            BuildArchive archive = captureArchive(context, player);
            BuildArchive latestArchive = MineGitMod.buildStorage().saveRepositoryVersion(repoId, archive);
            // Sent before the upload finishes; the later messages come from the future's
            // callbacks.
            context.getSource().method_9226(
                    () -> class_2561.method_43470("MineGit updated repository " + repoId + ". Uploading update..."),
                    false
            );
            MineGitMod.discordBridge().updateRepositoryAsync(repoId, latestArchive)
                    .thenAccept(published -> {
                        MineGitMod.syncRepositories(player);
                        player.method_7353(class_2561.method_43470(
                                "MineGit updated repository " + repoId + " without changing its public code."
                        ), false);
                    })
                    .exceptionally(failure -> {
                        Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                        player.method_7353(class_2561.method_43470("Repository update failed: " + cause.getMessage()), false);
                        return null;
                    });
            return 1;
        } catch (Exception exception) {
            MineGitMod.LOGGER.error("MineGit repository save failed", exception);
            context.getSource().method_9213(class_2561.method_43470("MineGit could not update that repository."));
            return 0;
        }
    }

    /**
     * The code is upper-cased first, so codes typed in any letter case resolve to the same stored
     * build. The anchor is whatever method_24515 returns for the player when the command runs.
     */
    private static int fetch(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        String code = StringArgumentType.getString(context, "code").toUpperCase();
        // Refused while a preview is still streaming or a placement is running, so a second fetch
        // cannot swap the session while earlier layers are still queued.
        if (Boolean.TRUE.equals(PREVIEW_LOADING.get(player.method_5667())) || Boolean.TRUE.equals(PLACEMENT_ACTIVE.get(player.method_5667()))) {
            context.getSource().method_9213(class_2561.method_43470("MineGit is already loading or placing a build. Wait for it to finish first."));
            return 0;
        }
        try {
            // resolveArchive pulls the build from the bridge first when local storage lacks the
            // code, so this call lasts as long as that pull.
            BuildArchive archive = resolveArchive(code);
            class_2338 anchor = player.method_24515();
            SESSIONS.put(player.method_5667(), new PlayerBuildSession(archive, anchor));
            // Set before streaming starts so a repeated fetch is rejected; streamPreview clears it
            // after the last layer, or at once when there are no blocks.
            PREVIEW_LOADING.put(player.method_5667(), true);
            streamPreview(player, archive, anchor, context.getSource().method_9211());
            // This message goes out while the layers are still queued, not after they have all
            // been sent.
            context.getSource().method_9226(
                    () -> class_2561.method_43470("MineGit loaded blueprint " + archive.metadata().name()),
                    false
            );
            return 1;
        } catch (Exception exception) {
            MineGitMod.LOGGER.error("MineGit fetch failed", exception);
            context.getSource().method_9213(class_2561.method_43470("MineGit could not load code " + code));
            return 0;
        }
    }

    /**
     * Only the anchor changes. The client gets an "anchor" payload with the new coordinates and an
     * empty body instead of a restream of every layer, and the session keeps its archive.
     */
    private static int moveHere(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        PlayerBuildSession session = SESSIONS.get(player.method_5667());
        if (session == null) {
            context.getSource().method_9213(class_2561.method_43470("No MineGit blueprint is loaded."));
            return 0;
        }
        class_2338 anchor = point(context, "x", "y", "z");
        SESSIONS.put(player.method_5667(), session.withAnchor(anchor));
        ServerPlayNetworking.send(player, new BlueprintPayload(
                "anchor",
                "",
                anchor.method_10263(),
                anchor.method_10264(),
                anchor.method_10260()
        ));
        return 1;
    }

    /**
     * Turns the session into a real placement. The session is removed, the preview token is bumped
     * so queued preview layers drop, and the client is told to clear before startPlacement runs
     * with replaceSolidBlocks true. For example, a stream that captured token 3 sees 4 after the
     * merge, and each of its queued layers returns on the token check.
     */
    private static int place(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        PlayerBuildSession session = SESSIONS.get(player.method_5667());
        if (session == null) {
            context.getSource().method_9213(class_2561.method_43470("No MineGit blueprint is loaded."));
            return 0;
        }
        // Only one placement per player at a time; the session is kept when refused, so place can
        // be retried.
        if (Boolean.TRUE.equals(PLACEMENT_ACTIVE.get(player.method_5667()))) {
            context.getSource().method_9213(class_2561.method_43470("MineGit is already placing a build."));
            return 0;
        }
        SESSIONS.remove(player.method_5667());
        PREVIEW_STREAM_TOKENS.merge(player.method_5667(), 1, Integer::sum);
        PREVIEW_LOADING.put(player.method_5667(), false);
        ServerPlayNetworking.send(player, new BlueprintPayload("clear", "", 0, 0, 0));
        startPlacement(player, session.archive(), session.anchor(), context.getSource().method_9211(), true);
        context.getSource().method_9226(
                () -> class_2561.method_43470("MineGit started placing " + session.archive().metadata().name()),
                false
        );
        return 1;
    }

    /**
     * Cancels both kinds of job: bumping both tokens makes queued preview and placement layers
     * return early, and both busy flags are cleared. Blocks already placed stay in the world, and
     * because the final placement layer never runs, no undo record is pushed for them.
     */
    private static int unload(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        SESSIONS.remove(player.method_5667());
        PREVIEW_STREAM_TOKENS.merge(player.method_5667(), 1, Integer::sum);
        PREVIEW_LOADING.put(player.method_5667(), false);
        PLACEMENT_TOKENS.merge(player.method_5667(), 1, Integer::sum);
        PLACEMENT_ACTIVE.put(player.method_5667(), false);
        ServerPlayNetworking.send(player, new BlueprintPayload("clear", "", 0, 0, 0));
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit unloaded the blueprint."), false);
        return 1;
    }

    /**
     * Pops the newest record and writes each position's previousState back through restoreBlock,
     * then moves the record onto the redo stack so redo can reapply the placedState values.
     */
    private static int undo(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        Deque<UndoRecord> stack = UNDO_STACKS.get(player.method_5667());
        if (stack == null || stack.isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470("MineGit has nothing to undo."));
            return 0;
        }
        // pushUndo appends at the tail, so removeLast takes the most recent placement.
        UndoRecord record = stack.removeLast();
        class_3218 world = player.method_51469();
        for (UndoRecord.BlockChange change : record.changes()) {
            MineGitMod.buildStorage().restoreBlock(world, change.pos(), change.previousState());
        }
        REDO_STACKS.computeIfAbsent(player.method_5667(), ignored -> new ArrayDeque<>()).addLast(record);
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit undid the last change."), false);
        return 1;
    }

    /**
     * Mirror of undo: reapplies placedState for each change and moves the record back onto the
     * undo stack. It appends to the undo stack directly instead of calling pushUndo, so the
     * remaining redo records survive and undoLimit is not applied here.
     */
    private static int redo(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        Deque<UndoRecord> stack = REDO_STACKS.get(player.method_5667());
        if (stack == null || stack.isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470("MineGit has nothing to redo."));
            return 0;
        }
        UndoRecord record = stack.removeLast();
        class_3218 world = player.method_51469();
        for (UndoRecord.BlockChange change : record.changes()) {
            MineGitMod.buildStorage().restoreBlock(world, change.pos(), change.placedState());
        }
        UNDO_STACKS.computeIfAbsent(player.method_5667(), ignored -> new ArrayDeque<>()).addLast(record);
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit redid the last change."), false);
        return 1;
    }

    /**
     * Replaces the session archive with a rotated copy at the same anchor and restreams the whole
     * preview. Rotations add up, because each one starts from the already transformed archive in
     * the session.
     */
    private static int rotate(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        PlayerBuildSession session = SESSIONS.get(player.method_5667());
        if (session == null) {
            context.getSource().method_9213(class_2561.method_43470("No MineGit blueprint is loaded."));
            return 0;
        }
        // Any integer is accepted here; rotateArchive reduces it modulo 360.
        int degrees = IntegerArgumentType.getInteger(context, "degrees");
        BuildArchive rotated = rotateArchive(session.archive(), degrees);
        SESSIONS.put(player.method_5667(), new PlayerBuildSession(rotated, session.anchor()));
        streamPreview(player, rotated, session.anchor(), context.getSource().method_9211());
        context.getSource().method_9226(
                () -> class_2561.method_43470("MineGit rotated the blueprint by " + degrees + " degrees."),
                false
        );
        return 1;
    }

    /**
     * Replaces the session archive with a copy mirrored in y at the same anchor and restreams the
     * preview; flipping twice gives back the original block layout.
     */
    private static int flip(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        PlayerBuildSession session = SESSIONS.get(player.method_5667());
        if (session == null) {
            context.getSource().method_9213(class_2561.method_43470("No MineGit blueprint is loaded."));
            return 0;
        }
        BuildArchive flipped = flipArchive(session.archive());
        SESSIONS.put(player.method_5667(), new PlayerBuildSession(flipped, session.anchor()));
        streamPreview(player, flipped, session.anchor(), context.getSource().method_9211());
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit flipped the blueprint upside down."), false);
        return 1;
    }

    /**
     * The 10..400 bound from registration gives factors 0.1 to 4.0; for example 150 gives 1.5 and
     * 50 gives 0.5. Scaling compounds, because each call scales the session's current archive,
     * which already has its blocks merged or duplicated.
     */
    private static int scale(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        PlayerBuildSession session = SESSIONS.get(player.method_5667());
        if (session == null) {
            context.getSource().method_9213(class_2561.method_43470("No MineGit blueprint is loaded."));
            return 0;
        }
        int percent = IntegerArgumentType.getInteger(context, "percent");
        // Math.max repeats the parser's lower bound, so the factor never drops below 0.1.
        double factor = Math.max(0.1D, percent / 100.0D);
        BuildArchive scaled = scaleArchive(session.archive(), factor);
        SESSIONS.put(player.method_5667(), new PlayerBuildSession(scaled, session.anchor()));
        streamPreview(player, scaled, session.anchor(), context.getSource().method_9211());
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit scaled the blueprint to " + percent + "%."), false);
        return 1;
    }

    /**
     * The codes argument is one Base64url word, or "-" for none. Once decoded it is split into
     * lines, each trimmed, blank lines dropped, upper-cased and deduplicated in first-seen order.
     * For example, decoded text "abc\n ABC \n\nxyz" gives [ABC, XYZ], and "-" gives an empty list
     * that placeRandomBuild refuses.
     */
    private static int setRandomizerCodes(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        String encoded = StringArgumentType.getString(context, "codes");
        List<String> codes = decode(encoded).lines()
                .map(String::trim)
                .filter(code -> !code.isBlank())
                .map(String::toUpperCase)
                .distinct()
                .toList();
        RANDOMIZER_CODES.put(player.method_5667(), codes);
        context.getSource().method_9226(
                () -> class_2561.method_43470("MineGit randomizer saved " + codes.size() + " code(s)."),
                false
        );
        return 1;
    }

    /**
     * Picks one stored code uniformly at random, resolves it, and places it straight away with
     * replaceSolidBlocks false, without a preview session. The busy check comes after resolving,
     * so a pull from the bridge can still happen when the placement is then refused.
     */
    private static int placeRandomBuild(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        List<String> codes = RANDOMIZER_CODES.getOrDefault(player.method_5667(), List.of());
        if (codes.isEmpty()) {
            context.getSource().method_9213(class_2561.method_43470("MineGit randomizer has no saved codes."));
            return 0;
        }
        String code = codes.get(ThreadLocalRandom.current().nextInt(codes.size()));
        try {
            BuildArchive archive = resolveArchive(code);
            if (Boolean.TRUE.equals(PLACEMENT_ACTIVE.get(player.method_5667()))) {
                context.getSource().method_9213(class_2561.method_43470("MineGit is already placing a build."));
                return 0;
            }
            // The anchor is the given point passed through method_10084, not the point itself.
            class_2338 anchor = point(context, "x", "y", "z").method_10084();
            startPlacement(player, archive, anchor, context.getSource().method_9211(), false);
            return 1;
        } catch (Exception exception) {
            MineGitMod.LOGGER.error("MineGit randomizer place failed", exception);
            context.getSource().method_9213(class_2561.method_43470("MineGit could not load random code " + code));
            return 0;
        }
    }

    /**
     * The payload is a Base64url word holding MineGitConfig JSON. Gson returns null for empty
     * input, which includes "-" decoded to "", and that case is rejected. withDefaults fills the
     * remaining values before the config is stored and pushed with syncConfigToAll.
     */
    private static int updateConfig(CommandContext<class_2168> context) {
        String payload = StringArgumentType.getString(context, "payload");
        String json = decode(payload);
        MineGitConfig updated = GSON.fromJson(json, MineGitConfig.class);
        if (updated == null) {
            context.getSource().method_9213(class_2561.method_43470("MineGit could not read that config payload."));
            return 0;
        }
        updated = updated.withDefaults();
        MineGitMod.updateConfig(updated);
        MineGitMod.syncConfigToAll(context.getSource().method_9211());
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit config updated."), true);
        return 1;
    }

    /**
     * Each named type gives one item. Any other type, which from the tree is only "all", falls
     * through to giveDefaultTools.
     */
    private static int give(CommandContext<class_2168> context, String type) {
        class_3222 player = getPlayer(context);
        switch (type) {
            case "saver" -> player.method_7270(MineGitItems.createSaver());
            case "loader" -> player.method_7270(MineGitItems.createLoader());
            case "configs" -> player.method_7270(MineGitItems.createConfig());
            case "repository" -> player.method_7270(MineGitItems.createRepository());
            case "rotate" -> player.method_7270(MineGitItems.createRotate());
            case "randomizer" -> player.method_7270(MineGitItems.createRandomizer());
            case "undo" -> player.method_7270(MineGitItems.createUndo());
            case "visualizer" -> player.method_7270(MineGitItems.createToolsVisualizer());
            default -> MineGitItems.giveDefaultTools(player);
        }
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit gave you " + type + "."), false);
        return 1;
    }

    /**
     * Renames the held undo or redo tool by writing "Redo" or "Undo" text under
     * class_9334.field_49631 on the stack from method_6047. The stack must pass isUndo or isRedo.
     * Nothing is sent to the player on success.
     */
    private static int setUndoName(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        boolean redo = BoolArgumentType.getBool(context, "redo");
        class_1799 stack = player.method_6047();
        if (!MineGitItems.isUndo(stack) && !MineGitItems.isRedo(stack)) {
            context.getSource().method_9213(class_2561.method_43470("Hold the MineGit undo tool first."));
            return 0;
        }
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(redo ? "Redo" : "Undo"));
        return 1;
    }

    /**
     * An existing SAVED_HOTBARS entry means the tools are already out, so a second enable returns
     * early instead of saving the tools over the player's own items.
     */
    private static int enableVisualizer(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        if (SAVED_HOTBARS.containsKey(player.method_5667())) return 1;
        List<class_1799> saved = new ArrayList<>();
        // Only slots 0-6 take tools, so only they are saved and later restored; 7 and 8 stay the
        // player's own.
        for (int i = 0; i < 7; i++) saved.add(player.method_31548().method_5438(i).method_7972());
        SAVED_HOTBARS.put(player.method_5667(), saved);
        SAVED_OFFHANDS.put(player.method_5667(), player.method_6079().method_7972());
        // One tool per slot 0-6, matching the seven stacks just saved, so disableVisualizer can
        // put each slot back.
        player.method_31548().method_5447(0, MineGitItems.createSaver());
        player.method_31548().method_5447(1, MineGitItems.createLoader());
        player.method_31548().method_5447(2, MineGitItems.createRotate());
        player.method_31548().method_5447(3, MineGitItems.createRandomizer());
        player.method_31548().method_5447(4, MineGitItems.createConfig());
        player.method_31548().method_5447(5, MineGitItems.createRepository());
        player.method_31548().method_5447(6, MineGitItems.createUndo());
        player.field_7512.method_7623();
        return 1;
    }

    /**
     * Both entries are removed before anything else, so a repeated disable finds nothing and
     * returns 1. Slots 0-6 get their saved stacks back, bounded by the saved list's size, and slot
     * 40 gets the saved offhand stack only when that stack is not the visualizer.
     */
    private static int disableVisualizer(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        List<class_1799> saved = SAVED_HOTBARS.remove(player.method_5667());
        class_1799 savedOffhand = SAVED_OFFHANDS.remove(player.method_5667());
        if (saved == null) return 1;
        for (int i = 0; i < Math.min(7, saved.size()); i++) player.method_31548().method_5447(i, saved.get(i));
        // The visualizer itself is not put back, or the client would enable the visualizer again.
        if (savedOffhand != null && !MineGitItems.isToolsVisualizer(savedOffhand)) {
            player.method_31548().method_5447(40, savedOffhand);
        }
        // Give the visualizer back if it is neither in the inventory nor in the offhand
        boolean hasVisualizer = false;
        // Scans every slot up to method_5439 and then the method_6079 stack. A new visualizer is
        // given only when neither holds one, so the toggle does not add a second one.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            if (MineGitItems.isToolsVisualizer(player.method_31548().method_5438(i))) {
                hasVisualizer = true;
                break;
            }
        }
        if (!hasVisualizer && !MineGitItems.isToolsVisualizer(player.method_6079())) {
            player.method_7270(MineGitItems.createToolsVisualizer());
        }
        player.field_7512.method_7623();
        return 1;
    }

    /**
     * Reads the repository index and builds the book from the entry's projectName. An unknown
     * repoId returns 0 without giving anything.
     */
    private static int giveProjectBook(CommandContext<class_2168> context) {
        class_3222 player = getPlayer(context);
        String repoId = StringArgumentType.getString(context, "repoId");
        var index = MineGitMod.buildStorage().readRepositoryIndex();
        RepositoryEntry entry = index.get(repoId);
        if (entry == null) {
            context.getSource().method_9213(class_2561.method_43470("Repository not found."));
            return 0;
        }
        player.method_7270(MineGitItems.createProjectBook(repoId, entry.projectName()));
        context.getSource().method_9226(() -> class_2561.method_43470("MineGit gave you the project book."), false);
        return 1;
    }

    /**
     * Rethrows any exception from method_9207 as an unchecked IllegalStateException. Every handler
     * calls this outside its try block, so that exception leaves the handler without the handler's
     * own error message.
     */
    private static class_3222 getPlayer(CommandContext<class_2168> context) {
        try {
            return context.getSource().method_9207();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Reads three integer arguments by name into a block position; the arguments must exist in the
     * context, as the point builder and the save chains ensure.
     */
    private static class_2338 point(CommandContext<class_2168> context, String x, String y, String z) {
        return new class_2338(
                IntegerArgumentType.getInteger(context, x),
                IntegerArgumentType.getInteger(context, y),
                IntegerArgumentType.getInteger(context, z)
        );
    }

    /**
     * Decodes URL-safe Base64, the alphabet that uses '-' and '_', as UTF-8 text, after treating
     * the single "-" as empty text. Invalid input makes the decoder throw
     * IllegalArgumentException; in save and save_repo that is caught and reported as a failed
     * save.
     */
    private static String decode(String value) {
        if (EMPTY_SENTINEL.equals(value)) {
            return "";
        }
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Local storage comes first, and only a missing code triggers pullRemoteBuild; the load then
     * reads whatever the pull stored. Any failure from either step is thrown to the caller.
     */
    private static BuildArchive resolveArchive(String code) throws Exception {
        if (!MineGitMod.buildStorage().exists(code)) {
            MineGitMod.discordBridge().pullRemoteBuild(code);
        }
        return MineGitMod.buildStorage().load(code);
    }

    /**
     * Sends the client a clear, then an "init" payload carrying metadata, selection and entities
     * but no blocks, then the blocks one y level at a time in ascending order. Each queued layer
     * checks the player with method_5805 and checks that its token is still current, so a newer
     * stream, place or unload drops the rest of this one.
     */
    private static void streamPreview(
            class_3222 player,
            BuildArchive archive,
            class_2338 anchor,
            MinecraftServer server
    ) {
        // merge returns the updated value, for example 1 for the first stream and 2 for the next,
        // and that value is the token this stream checks against.
        int token = PREVIEW_STREAM_TOKENS.merge(player.method_5667(), 1, Integer::sum);
        // The init payload gets an empty block list so its JSON stays small; the blocks follow in
        // layer payloads.
        BuildArchive skeleton = new BuildArchive(
                archive.metadata(),
                archive.selection(),
                new ArrayList<>(),
                archive.entities()
        );
        ServerPlayNetworking.send(player, new BlueprintPayload("clear", "", 0, 0, 0));
        ServerPlayNetworking.send(player, new BlueprintPayload(
                "init",
                GSON.toJson(skeleton),
                anchor.method_10263(),
                anchor.method_10264(),
                anchor.method_10260()
        ));

        // Distinct y values in ascending order, one per layer; for example, blocks at y 2, 0, 2, 1
        // give [0, 1, 2], so three layers.
        List<Integer> layers = archive.blocks().stream()
                .map(BlockSnapshot::y)
                .distinct()
                .sorted(Comparator.naturalOrder())
                .toList();

        Thread.startVirtualThread(() -> {
            for (int index = 0; index < layers.size(); index++) {
                int currentLayer = layers.get(index);
                // Unlike placement, the preview also waits before its first layer.
                sleepDelay();
                int layerIndex = index;
                server.execute(() -> {
                    if (!player.method_5805()) {
                        return;
                    }
                    if (!Integer.valueOf(token).equals(PREVIEW_STREAM_TOKENS.get(player.method_5667()))) {
                        return;
                    }
                    // Each layer filters the full block list again for its own y value.
                    List<BlockSnapshot> layerBlocks = archive.blocks().stream()
                            .filter(block -> block.y() == currentLayer)
                            .toList();
                    // Chunks keep each payload under the estimated limit; a layer with no blocks
                    // would produce no payload at all.
                    for (List<BlockSnapshot> chunk : chunkBlocks(layerBlocks)) {
                        ServerPlayNetworking.send(player, new BlueprintPayload(
                                "layer",
                                GSON.toJson(chunk),
                                anchor.method_10263(),
                                anchor.method_10264(),
                                anchor.method_10260()
                        ));
                    }
                    // With three layers the player sees 33%, 67% and then the done text.
                    sendProgress(player, layerIndex + 1, layers.size());
                    // Only the last layer clears the flag. If that layer is dropped by the token
                    // check, place and unload have already cleared it, and a restream clears it
                    // when it finishes.
                    if (layerIndex + 1 == layers.size()) {
                        PREVIEW_LOADING.put(player.method_5667(), false);
                    }
                });
            }
            // With no blocks there are no layer tasks, so a separate task clears the flag.
            if (layers.isEmpty()) {
                server.execute(() -> PREVIEW_LOADING.put(player.method_5667(), false));
            }
        });
    }

    /**
     * Places the archive one y level at a time, bottom up, calling placeLayer inside
     * server.execute. It collects the state each position had before this placement first changed
     * it. After the last layer, entities are placed and one undo record covers the whole build.
     * replaceSolidBlocks is passed straight to placeLayer: true from place, false from the
     * randomizer.
     */
    private static void startPlacement(
            class_3222 player,
            BuildArchive archive,
            class_2338 anchor,
            MinecraftServer server,
            boolean replaceSolidBlocks
    ) {
        // The same token scheme as streamPreview; unload bumps it to stop the layers still queued.
        int token = PLACEMENT_TOKENS.merge(player.method_5667(), 1, Integer::sum);
        PLACEMENT_ACTIVE.put(player.method_5667(), true);
        List<Integer> layers = archive.blocks().stream()
                .map(BlockSnapshot::y)
                .distinct()
                .sorted(Comparator.naturalOrder())
                .toList();
        // Shared by every layer task of this job. putIfAbsent keeps the first previous state when
        // a later layer changes the same position again, so undo returns to the state before the
        // whole placement. Insertion order is kept, so undo restores positions in the order they
        // were first placed.
        Map<class_2338, class_2680> beforeStates = new LinkedHashMap<>();
        Thread.startVirtualThread(() -> {
            for (int index = 0; index < layers.size(); index++) {
                int currentLayer = layers.get(index);
                // The first layer runs without waiting; each later layer waits sleepDelay before
                // it is queued.
                if (index > 0) {
                    sleepDelay();
                }
                int layerIndex = index;
                server.execute(() -> {
                    if (!player.method_5805()) {
                        return;
                    }
                    if (!Integer.valueOf(token).equals(PLACEMENT_TOKENS.get(player.method_5667()))) {
                        return;
                    }
                    class_3218 world = player.method_51469();
                    List<UndoRecord.BlockChange> changed = MineGitMod.buildStorage().placeLayer(world, archive, anchor, currentLayer, replaceSolidBlocks);
                    for (UndoRecord.BlockChange change : changed) {
                        beforeStates.putIfAbsent(change.pos(), change.previousState());
                    }
                    sendProgress(player, layerIndex + 1, layers.size());
                    if (layerIndex + 1 == layers.size()) {
                        MineGitMod.buildStorage().placeEntities(world, archive, anchor);
                        // placedState is read from the world after all layers and entities, not
                        // taken from placeLayer, so redo restores what each position held at the
                        // end of the placement.
                        pushUndo(player.method_5667(), beforeStates.entrySet().stream()
                                .map(entry -> new UndoRecord.BlockChange(entry.getKey(), entry.getValue(), world.method_8320(entry.getKey())))
                                .toList());
                        PLACEMENT_ACTIVE.put(player.method_5667(), false);
                        player.method_7353(class_2561.method_43470("100% Done").method_27692(class_124.field_1075), true);
                    }
                });
            }
            // An archive with no blocks still places its entities and pushes an empty undo record.
            // That record restores nothing, but it clears the redo stack and counts toward
            // undoLimit.
            if (layers.isEmpty()) {
                server.execute(() -> {
                    MineGitMod.buildStorage().placeEntities(player.method_51469(), archive, anchor);
                    pushUndo(player.method_5667(), List.of());
                    PLACEMENT_ACTIVE.put(player.method_5667(), false);
                    player.method_7353(class_2561.method_43470("100% Done").method_27692(class_124.field_1075), true);
                });
            }
        });
    }

    /**
     * Appends the new record at the tail and clears redo, since a new change starts a new history.
     * It then drops records from the head until the size is within undoLimit; for example, with a
     * limit of 2 and records A and B, pushing C leaves B and C. A limit of 0 leaves the stack
     * empty.
     */
    private static void pushUndo(UUID playerId, List<UndoRecord.BlockChange> changes) {
        Deque<UndoRecord> stack = UNDO_STACKS.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        stack.addLast(new UndoRecord(changes));
        REDO_STACKS.computeIfAbsent(playerId, ignored -> new ArrayDeque<>()).clear();
        while (stack.size() > MineGitMod.config().undoLimit()) {
            stack.removeFirst();
        }
    }

    /**
     * Overload with a no-op progress callback, used by saveRepository.
     */
    private static BuildArchive captureArchive(CommandContext<class_2168> context, class_3222 player) {
        return captureArchive(context, player, percent -> {
        });
    }

    /**
     * Reads the six corner arguments, the three Base64 text arguments and includeEntities from the
     * context, so it only works for contexts from save or save_repo, which define all of them.
     * capture takes name, description, image in that order, which differs from the command's name,
     * image, description order.
     */
    private static BuildArchive captureArchive(
            CommandContext<class_2168> context,
            class_3222 player,
            IntConsumer progress
    ) {
        return MineGitMod.buildStorage().capture(
                player,
                context.getSource().method_9225(),
                new SelectionBox(
                        point(context, "x1", "y1", "z1"),
                        point(context, "x2", "y2", "z2")
                ),
                decode(StringArgumentType.getString(context, "name")),
                decode(StringArgumentType.getString(context, "description")),
                decode(StringArgumentType.getString(context, "image")),
                BoolArgumentType.getBool(context, "includeEntities"),
                progress
        );
    }

    /**
     * Below 25 uses field_1061, below 50 field_1065, below 75 field_1054, and otherwise
     * field_1060. 100 or more gives the fixed done text in field_1075. Values below 1 show as 1,
     * so 0 gives "Saving 1%".
     */
    private static class_2561 progressText(int percent) {
        if (percent >= 100) {
            return class_2561.method_43470("Saving 100% Done").method_27692(class_124.field_1075);
        }
        class_124 color = percent < 25
                ? class_124.field_1061
                : percent < 50
                ? class_124.field_1065
                : percent < 75
                ? class_124.field_1054
                : class_124.field_1060;
        return class_2561.method_43470("Saving " + Math.max(1, percent) + "%").method_27692(color);
    }

    /**
     * Converts the configured seconds to milliseconds, for example 0.25 to 250. Anything under 50
     * ms, including zero or negative values, waits 50. An interrupt ends the wait and sets the
     * flag again, so later calls on the same thread return at once and the remaining layers are
     * queued without delay.
     */
    private static void sleepDelay() {
        long delayMillis = Math.round(MineGitMod.config().layerLoadingDelaySeconds() * 1000.0D);
        try {
            Thread.sleep(Math.max(50L, delayMillis));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Rounds current/total to a whole percent and passes it through class_3532.method_15340 with
     * bounds 1 and 100; for example, 1 of 3 gives 33 and 2 of 3 gives 67. Reaching 100, or a total
     * of zero or less, sends the fixed done text instead of a number. The colour bands match
     * progressText.
     */
    private static void sendProgress(class_3222 player, int current, int total) {
        if (total <= 0) {
            player.method_7353(class_2561.method_43470("100% Done").method_27692(class_124.field_1075), true);
            return;
        }
        int percent = class_3532.method_15340((int) Math.round((current * 100.0D) / total), 1, 100);
        if (percent >= 100) {
            player.method_7353(class_2561.method_43470("100% Done").method_27692(class_124.field_1075), true);
            return;
        }
        class_124 color = percent < 25
                ? class_124.field_1061
                : percent < 50
                ? class_124.field_1065
                : percent < 75
                ? class_124.field_1054
                : class_124.field_1060;
        player.method_7353(class_2561.method_43470(percent + "%").method_27692(color), true);
    }

    /**
     * Reduces the angle with floorMod, so -90 becomes 270 and 450 becomes 90. Right angles take
     * the exact grid path. Any other angle rotates each block and entity about the Y axis through
     * the origin in doubles, in the same direction as rotateGrid, and normalizeArchive then shifts
     * and rounds. Block properties and entity yaw are left unchanged on that path.
     */
    private static BuildArchive rotateArchive(BuildArchive archive, int degrees) {
        int normalizedDegrees = Math.floorMod(degrees, 360);
        if (normalizedDegrees % 90 == 0) {
            return rotateOrthogonalArchive(archive, normalizedDegrees);
        }
        List<TransformedBlock> rotatedBlocks = new ArrayList<>();
        List<TransformedEntity> rotatedEntities = new ArrayList<>();
        for (BlockSnapshot block : archive.blocks()) {
            DoublePoint rotated = rotateY(new DoublePoint(block.x(), block.y(), block.z()), normalizedDegrees);
            rotatedBlocks.add(new TransformedBlock(rotated.x(), rotated.y(), rotated.z(), block));
        }
        for (EntitySnapshot entity : archive.entities()) {
            DoublePoint rotated = rotateY(new DoublePoint(entity.x(), entity.y(), entity.z()), normalizedDegrees);
            rotatedEntities.add(new TransformedEntity(rotated.x(), rotated.y(), rotated.z(), entity));
        }
        return normalizeArchive(archive, rotatedBlocks, rotatedEntities);
    }

    /**
     * turns is the number of quarter turns, 0 to 3. width and depth are the selection's max minus
     * min in x and z, and rotateGrid maps each block inside that box. For example, with width 4
     * and depth 2, a block at (1, y, 0) turned once lands at (2, y, 1). No shift to zero is
     * applied, so the result relies on block coordinates already starting at zero.
     */
    private static BuildArchive rotateOrthogonalArchive(BuildArchive archive, int degrees) {
        int turns = Math.floorMod(degrees / 90, 4);
        int width = archive.selection().max().method_10263() - archive.selection().min().method_10263();
        int depth = archive.selection().max().method_10260() - archive.selection().min().method_10260();
        List<BlockSnapshot> normalizedBlocks = new ArrayList<>();
        Set<class_2338> occupied = new HashSet<>();
        for (BlockSnapshot block : archive.blocks()) {
            // Directional properties are rotated by the same number of turns, so facings follow
            // the blocks.
            IntPoint rotated = rotateGrid(block.x(), block.y(), block.z(), width, depth, turns);
            BlockSnapshot transformed = new BlockSnapshot(
                    rotated.x(),
                    rotated.y(),
                    rotated.z(),
                    block.blockId(),
                    rotateProperties(block.properties(), turns),
                    block.blockEntityNbt()
            );
            class_2338 pos = new class_2338(transformed.x(), transformed.y(), transformed.z());
            // When two blocks map to the same cell, the first one kept wins and later ones are
            // dropped.
            if (occupied.add(pos)) {
                normalizedBlocks.add(transformed);
            }
        }
        // Entities use their own mapping with +1 offsets, because their coordinates are continuous
        // rather than cell indices.
        List<EntitySnapshot> rotatedEntities = archive.entities().stream()
                .map(entity -> rotateOrthogonalEntity(entity, width, depth, turns))
                .toList();
        // Sorted by y, then x, then z, the same order as the other transforms, so each layer's
        // blocks sit together.
        normalizedBlocks.sort(Comparator.comparingInt(BlockSnapshot::y)
                .thenComparingInt(BlockSnapshot::x)
                .thenComparingInt(BlockSnapshot::z));
        int maxX = normalizedBlocks.stream().mapToInt(BlockSnapshot::x).max().orElse(0);
        int maxY = normalizedBlocks.stream().mapToInt(BlockSnapshot::y).max().orElse(0);
        int maxZ = normalizedBlocks.stream().mapToInt(BlockSnapshot::z).max().orElse(0);
        // The selection is rebuilt from field_10980 to the maxima of the blocks that remain; with
        // no blocks both corners come from zeros.
        SelectionBox selection = new SelectionBox(class_2338.field_10980, new class_2338(maxX, maxY, maxZ));
        return new BuildArchive(archive.metadata(), selection, normalizedBlocks, rotatedEntities);
    }

    /**
     * Negates y for every block and entity, and normalizeArchive then shifts so the lowest block
     * sits at y 0. For example, y values 0..3 become -3..0 and then 3..0, reversing the layers.
     * Block properties are kept as they are.
     */
    private static BuildArchive flipArchive(BuildArchive archive) {
        List<TransformedBlock> flippedBlocks = archive.blocks().stream()
                .map(block -> new TransformedBlock(block.x(), -block.y(), block.z(), block))
                .toList();
        List<TransformedEntity> flippedEntities = archive.entities().stream()
                .map(entity -> new TransformedEntity(entity.x(), -entity.y(), entity.z(), entity))
                .toList();
        return normalizeArchive(archive, flippedBlocks, flippedEntities);
    }

    /**
     * For factors of 1 or more, each block fills a box covering floor(c*f) to ceil((c+1)*f)-1 on
     * each axis. With f = 1.5, x 0 covers 0..1 and x 1 covers 1..2, and the shared cell 1 keeps
     * the block written last. Below 1, each block maps to floor(c*f), so several collapse into one
     * cell; with f = 0.5, x 2 and x 3 both become 1 and the later one wins.
     */
    private static BuildArchive scaleArchive(BuildArchive archive, double factor) {
        Map<class_2338, BlockSnapshot> scaledBlocks = new LinkedHashMap<>();
        for (BlockSnapshot block : archive.blocks()) {
            if (factor >= 1.0D) {
                int startX = (int) Math.floor(block.x() * factor);
                int endX = Math.max(startX, (int) Math.ceil((block.x() + 1) * factor) - 1);
                int startY = (int) Math.floor(block.y() * factor);
                int endY = Math.max(startY, (int) Math.ceil((block.y() + 1) * factor) - 1);
                int startZ = (int) Math.floor(block.z() * factor);
                int endZ = Math.max(startZ, (int) Math.ceil((block.z() + 1) * factor) - 1);
                for (int x = startX; x <= endX; x++) {
                    for (int y = startY; y <= endY; y++) {
                        for (int z = startZ; z <= endZ; z++) {
                            scaledBlocks.put(new class_2338(x, y, z), new BlockSnapshot(
                                    x, y, z, block.blockId(), block.properties(), block.blockEntityNbt()
                            ));
                        }
                    }
                }
            } else {
                int x = (int) Math.floor(block.x() * factor);
                int y = (int) Math.floor(block.y() * factor);
                int z = (int) Math.floor(block.z() * factor);
                scaledBlocks.put(new class_2338(x, y, z), new BlockSnapshot(
                        x, y, z, block.blockId(), block.properties(), block.blockEntityNbt()
                ));
            }
        }
        List<BlockSnapshot> normalizedBlocks = scaledBlocks.values().stream()
                .sorted(Comparator.comparingInt(BlockSnapshot::y)
                        .thenComparingInt(BlockSnapshot::x)
                        .thenComparingInt(BlockSnapshot::z))
                .collect(Collectors.toCollection(ArrayList::new));
        // Entities are only multiplied by the factor; their yaw, pitch and nbt are unchanged.
        List<EntitySnapshot> scaledEntities = archive.entities().stream()
                .map(entity -> new EntitySnapshot(
                        entity.x() * factor, entity.y() * factor, entity.z() * factor,
                        entity.yaw(), entity.pitch(), entity.entityType(), entity.nbt()
                ))
                .toList();
        int maxX = normalizedBlocks.stream().mapToInt(BlockSnapshot::x).max().orElse(0);
        int maxY = normalizedBlocks.stream().mapToInt(BlockSnapshot::y).max().orElse(0);
        int maxZ = normalizedBlocks.stream().mapToInt(BlockSnapshot::z).max().orElse(0);
        SelectionBox selection = new SelectionBox(class_2338.field_10980, new class_2338(maxX, maxY, maxZ));
        return new BuildArchive(archive.metadata(), selection, normalizedBlocks, scaledEntities);
    }

    /**
     * Subtracts the minimum block x, y and z from every block and entity, then rounds block
     * coordinates to the nearest integer. Entities are shifted by the block minima but not
     * rounded, and with no blocks the offset is zero. For example, blocks at (0,0,0) and (1,0,0)
     * rotated 45 degrees become (0,0,0) and (0.707,0,0.707), then (0,0,0) and (1,0,1).
     */
    private static BuildArchive normalizeArchive(
            BuildArchive archive,
            List<TransformedBlock> blocks,
            List<TransformedEntity> entities
    ) {
        double minX = 0.0D;
        double minY = 0.0D;
        double minZ = 0.0D;

        if (!blocks.isEmpty()) {
            minX = blocks.stream().mapToDouble(TransformedBlock::x).min().orElse(0.0D);
            minY = blocks.stream().mapToDouble(TransformedBlock::y).min().orElse(0.0D);
            minZ = blocks.stream().mapToDouble(TransformedBlock::z).min().orElse(0.0D);
        }

        double offsetX = minX;
        double offsetY = minY;
        double offsetZ = minZ;
        // Keyed by the rounded position, so when two blocks round to the same cell the one
        // processed later replaces the earlier.
        Map<class_2338, BlockSnapshot> uniqueBlocks = new LinkedHashMap<>();
        for (TransformedBlock transformed : blocks) {
            int x = (int) Math.round(transformed.x() - offsetX);
            int y = (int) Math.round(transformed.y() - offsetY);
            int z = (int) Math.round(transformed.z() - offsetZ);
            uniqueBlocks.put(new class_2338(x, y, z), new BlockSnapshot(
                    x,
                    y,
                    z,
                    transformed.original().blockId(),
                    transformed.original().properties(),
                    transformed.original().blockEntityNbt()
            ));
        }

        List<EntitySnapshot> normalizedEntities = entities.stream()
                .map(entity -> new EntitySnapshot(
                        entity.x() - offsetX,
                        entity.y() - offsetY,
                        entity.z() - offsetZ,
                        entity.original().yaw(),
                        entity.original().pitch(),
                        entity.original().entityType(),
                        entity.original().nbt()
                ))
                .toList();

        List<BlockSnapshot> normalizedBlocks = uniqueBlocks.values().stream()
                .sorted(Comparator.comparingInt(BlockSnapshot::y)
                        .thenComparingInt(BlockSnapshot::x)
                        .thenComparingInt(BlockSnapshot::z))
                .collect(Collectors.toCollection(ArrayList::new));
        // The selection is rebuilt from field_10980 to the maxima of the shifted blocks, which now
        // start at zero on each axis.
        int maxX = normalizedBlocks.stream().mapToInt(BlockSnapshot::x).max().orElse(0);
        int maxY = normalizedBlocks.stream().mapToInt(BlockSnapshot::y).max().orElse(0);
        int maxZ = normalizedBlocks.stream().mapToInt(BlockSnapshot::z).max().orElse(0);
        SelectionBox selection = new SelectionBox(class_2338.field_10980, new class_2338(maxX, maxY, maxZ));
        return new BuildArchive(
                archive.metadata(),
                selection,
                normalizedBlocks,
                normalizedEntities
        );
    }

    /**
     * Standard rotation about the Y axis: y is kept, and x and z are mixed by the cosine and sine
     * of the angle. For 90 degrees, (1, y, 0) becomes (0, y, 1) up to floating-point error, which
     * normalizeArchive's rounding absorbs.
     */
    private static DoublePoint rotateY(DoublePoint point, int degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = point.x() * cos - point.z() * sin;
        double z = point.x() * sin + point.z() * cos;
        return new DoublePoint(x, point.y(), z);
    }

    /**
     * Greedy split that keeps the original order. The running estimate starts at 2, and a new
     * chunk begins when adding a block would pass the limit while the current chunk is not empty.
     * A single block whose estimate exceeds the limit therefore still gets a chunk of its own.
     * Empty input yields no chunks.
     */
    private static List<List<BlockSnapshot>> chunkBlocks(List<BlockSnapshot> blocks) {
        List<List<BlockSnapshot>> chunks = new ArrayList<>();
        List<BlockSnapshot> current = new ArrayList<>();
        int currentSize = 2;
        for (BlockSnapshot block : blocks) {
            int blockSize = estimateBlockSnapshotSize(block);
            if (!current.isEmpty() && currentSize + blockSize > PREVIEW_CHUNK_CHAR_LIMIT) {
                chunks.add(List.copyOf(current));
                current = new ArrayList<>();
                currentSize = 2;
            }
            current.add(block);
            currentSize += blockSize;
        }
        if (!current.isEmpty()) {
            chunks.add(List.copyOf(current));
        }
        return chunks;
    }

    /**
     * A fixed 96 per block, plus the id and nbt lengths, plus key, value and 12 for each property.
     * For example, an id of 15 characters, empty nbt and facing=north give 96 + 15 + 0 + (6 + 5 +
     * 12) = 134. blockEntityNbt and properties must be non-null, since length() and entrySet() are
     * called on them.
     */
    private static int estimateBlockSnapshotSize(BlockSnapshot block) {
        int size = 96
                + block.blockId().length()
                + block.blockEntityNbt().length();
        for (Map.Entry<String, String> property : block.properties().entrySet()) {
            size += property.getKey().length() + property.getValue().length() + 12;
        }
        return size;
    }

    /**
     * Quarter turns inside the box 0..width by 0..depth; for example, two turns map (0, y, 0) to
     * (width, y, depth), and any turns value other than 1 to 3 leaves the point unchanged.
     */
    private static IntPoint rotateGrid(int x, int y, int z, int width, int depth, int turns) {
        return switch (turns) {
            case 1 -> new IntPoint(depth - z, y, x);
            case 2 -> new IntPoint(width - x, y, depth - z);
            case 3 -> new IntPoint(z, y, width - x);
            default -> new IntPoint(x, y, z);
        };
    }

    /**
     * The same mapping as rotateGrid, but with width + 1 and depth + 1, because an entity's
     * coordinate is continuous while a block cell spans one unit. With width 4 and two turns, an
     * entity at x 0.5 moves to 4.5, the centre of cell 4 where block 0 goes. Yaw gains 90 per turn
     * with no wrapping, so 350 with one turn becomes 440.
     */
    private static EntitySnapshot rotateOrthogonalEntity(
            EntitySnapshot entity,
            int width,
            int depth,
            int turns
    ) {
        DoublePoint rotated = switch (turns) {
            case 1 -> new DoublePoint(depth + 1 - entity.z(), entity.y(), entity.x());
            case 2 -> new DoublePoint(width + 1 - entity.x(), entity.y(), depth + 1 - entity.z());
            case 3 -> new DoublePoint(entity.z(), entity.y(), width + 1 - entity.x());
            default -> new DoublePoint(entity.x(), entity.y(), entity.z());
        };
        return new EntitySnapshot(
                rotated.x(),
                rotated.y(),
                rotated.z(),
                entity.yaw() + turns * 90.0F,
                entity.pitch(),
                entity.entityType(),
                entity.nbt()
        );
    }

    /**
     * Works on a copy of the properties and rewrites only facing, horizontal_facing, rotation,
     * axis and shape; all other keys and values pass through.
     */
    private static Map<String, String> rotateProperties(Map<String, String> properties, int turns) {
        Map<String, String> rotated = new LinkedHashMap<>(properties);
        rotateFacing(rotated, "facing", turns);
        rotateFacing(rotated, "horizontal_facing", turns);
        rotateRotation(rotated, turns);
        rotateAxis(rotated, turns);
        rotateRailShape(rotated, turns);
        return rotated;
    }

    private static void rotateFacing(Map<String, String> properties, String key, int turns) {
        String value = properties.get(key);
        if (value == null) {
            return;
        }
        properties.put(key, rotateHorizontalName(value, turns));
    }

    /**
     * rotation counts sixteen steps, four per quarter turn; for example, 14 with one turn gives 18
     * mod 16 = 2. A value that does not parse as an integer is left unchanged.
     */
    private static void rotateRotation(Map<String, String> properties, int turns) {
        String value = properties.get("rotation");
        if (value == null) {
            return;
        }
        try {
            int rotation = Integer.parseInt(value);
            properties.put("rotation", Integer.toString(Math.floorMod(rotation + turns * 4, 16)));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Only odd turn counts swap x and z; y, and any other value, stays.
     */
    private static void rotateAxis(Map<String, String> properties, int turns) {
        if ((turns & 1) == 0) {
            return;
        }
        String value = properties.get("axis");
        if ("x".equals(value)) {
            properties.put("axis", "z");
        } else if ("z".equals(value)) {
            properties.put("axis", "x");
        }
    }

    /**
     * Any block with a shape key passes through here. North-south and east-west swap on odd turns,
     * ascending and corner shapes rotate, and values not listed, such as "straight", pass through
     * unchanged.
     */
    private static void rotateRailShape(Map<String, String> properties, int turns) {
        String value = properties.get("shape");
        if (value == null) {
            return;
        }
        properties.put("shape", switch (value) {
            case "north_south" -> (turns & 1) == 1 ? "east_west" : value;
            case "east_west" -> (turns & 1) == 1 ? "north_south" : value;
            case "ascending_north" -> rotateAscending("north", turns);
            case "ascending_east" -> rotateAscending("east", turns);
            case "ascending_south" -> rotateAscending("south", turns);
            case "ascending_west" -> rotateAscending("west", turns);
            case "south_east" -> rotateCorner("south_east", turns);
            case "south_west" -> rotateCorner("south_west", turns);
            case "north_west" -> rotateCorner("north_west", turns);
            case "north_east" -> rotateCorner("north_east", turns);
            default -> value;
        });
    }

    /**
     * Each turn moves one step in the order north, east, south, west; turns 0 and non-horizontal
     * values such as "up" come back unchanged.
     */
    private static String rotateHorizontalName(String value, int turns) {
        return switch (value) {
            case "north" -> switch (turns) {
                case 1 -> "east";
                case 2 -> "south";
                case 3 -> "west";
                default -> value;
            };
            case "east" -> switch (turns) {
                case 1 -> "south";
                case 2 -> "west";
                case 3 -> "north";
                default -> value;
            };
            case "south" -> switch (turns) {
                case 1 -> "west";
                case 2 -> "north";
                case 3 -> "east";
                default -> value;
            };
            case "west" -> switch (turns) {
                case 1 -> "north";
                case 2 -> "east";
                case 3 -> "south";
                default -> value;
            };
            default -> value;
        };
    }

    /**
     * For example, north with one turn gives "ascending_east".
     */
    private static String rotateAscending(String direction, int turns) {
        return "ascending_" + rotateHorizontalName(direction, turns);
    }

    /**
     * Each turn moves one step around the cycle south_east, south_west, north_west, north_east;
     * unknown values come back unchanged.
     */
    private static String rotateCorner(String value, int turns) {
        return switch (value) {
            case "south_east" -> switch (turns) {
                case 1 -> "south_west";
                case 2 -> "north_west";
                case 3 -> "north_east";
                default -> value;
            };
            case "south_west" -> switch (turns) {
                case 1 -> "north_west";
                case 2 -> "north_east";
                case 3 -> "south_east";
                default -> value;
            };
            case "north_west" -> switch (turns) {
                case 1 -> "north_east";
                case 2 -> "south_east";
                case 3 -> "south_west";
                default -> value;
            };
            case "north_east" -> switch (turns) {
                case 1 -> "south_east";
                case 2 -> "south_west";
                case 3 -> "north_west";
                default -> value;
            };
            default -> value;
        };
    }

    /**
     * Block coordinates after a transform, still as doubles, paired with the source snapshot whose
     * id, properties and nbt normalizeArchive copies.
     */
    private record TransformedBlock(double x, double y, double z, BlockSnapshot original) {
    }

    /**
     * Entity coordinates after a transform, paired with the source snapshot whose yaw, pitch, type
     * and nbt normalizeArchive copies unchanged.
     */
    private record TransformedEntity(double x, double y, double z, EntitySnapshot original) {
    }

    /**
     * Continuous coordinates used for rotateY and entity rotation results.
     */
    private record DoublePoint(double x, double y, double z) {
    }

    /**
     * Whole-cell coordinates returned by rotateGrid.
     */
    private record IntPoint(int x, int y, int z) {
    }
}
