/*
 * Types server commands into one shared TestGame and checks chat lines, world blocks and entities,
 * stored archives, the repository index and the client's blueprint state. The game starts once for
 * the class, and whatever the first tick prints is kept as the join record, along with the config
 * and repository list the client holds after it. Each test builds in its own x range at y 64, so
 * builds don't overlap; helpers save a box and wait for the upload failure, load with fetch and
 * place with move_here then place. Tests that change config put the old values back before they
 * end.
 */
package com.bramevik.minegit.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.TestGame;
import com.bramevik.minegit.client.ClientConfigState;
import com.bramevik.minegit.client.ClientRepositoryState;
import com.bramevik.minegit.client.MineGitClient;
import com.bramevik.minegit.config.MineGitConfig;
import com.bramevik.minegit.item.MineGitItems;
import com.bramevik.minegit.model.BlockSnapshot;
import com.bramevik.minegit.model.BuildArchive;
import com.bramevik.minegit.model.RepositoryEntry;
import com.bramevik.minegit.model.SelectionBox;
import com.bramevik.minegit.network.BlueprintPayload;
import com.bramevik.minegit.network.ConfigSyncPayload;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_9129;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The join and the server commands, typed as a player types them into the game stand-in, and the
 * rules they rest on.
 */
class ServerJobsTest {
    private static TestGame game;
    /**
     * Lines printed by the first tick, copied before any test clears the output.
     */
    private static List<String> joinOutput;
    /**
     * What the client held right after the join; the join test compares it with the server side.
     */
    private static MineGitConfig joinConfig;
    private static List<RepositoryEntry> joinRepositories;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(null, TestGame.REPOSITORIES);
        // One empty tick runs the join, which sends the config and repositories to the client and
        // prints the welcome lines.
        game.input("");
        joinOutput = List.copyOf(game.output);
        joinConfig = ClientConfigState.get();
        joinRepositories = ClientRepositoryState.repositories();
    }

    @Test
    void joinSyncsConfigAndOwnRepositoriesThenWelcomes() {
        // The client gets the server's config, and only repositories whose creator is the player:
        // R1, not R9.
        assertEquals(MineGitMod.config(), joinConfig);
        assertEquals("Tester", joinConfig.ownerName());
        assertEquals(List.of("R1"), joinRepositories.stream().map(RepositoryEntry::repoId).toList());
        assertEquals(List.of("[chat] Make sure to join our discord server!", "[chat] https://discord.gg/example"), joinOutput);
    }

    @Test
    void saveCapturesTheBoxInEitherModeAndKeepsItWhenTheUploadFails() throws Exception {
        // A plain block, stairs and a sign with block entity data, plus a pig inside the box.
        game.input("setblock 100 64 0 minecraft:stone", "setblock 101 64 0 minecraft:oak_stairs[facing=east]",
                "setblock 100 65 0 minecraft:oak_sign[rotation=4]", "summon minecraft:pig 100.5 64 0.5");
        // The corners are given high one first; SelectionBox orders them into 100 64 0 and 101 65
        // 0.
        String code = game.save(true, "Tower", "101 65 0 100 64 0", "Discord upload failed: ");
        // Progress lines are printed while saving, and 75% is one of them.
        assertTrue(game.output.contains("[actionbar] Saving 75%"));
        BuildArchive fast = MineGitMod.buildStorage().load(code);
        assertEquals(new SelectionBox(new class_2338(100, 64, 0), new class_2338(101, 65, 0)), fast.selection());
        assertEquals("Tower", fast.metadata().name());
        assertEquals("Player", fast.metadata().creator());
        // Block positions are relative to the min corner: the stairs at 101 64 0 are stored at 1 0
        // 0, with all their properties and empty block entity data.
        assertTrue(fast.blocks().contains(new BlockSnapshot(1, 0, 0, "minecraft:oak_stairs",
                java.util.Map.of("facing", "east", "half", "bottom", "shape", "straight"), "")));
        assertTrue(fast.blocks().stream().anyMatch(block -> block.blockEntityNbt().contains("minecraft:oak_sign")));
        // The box has 2 × 2 × 1 = 4 cells, and only the three filled ones are stored.
        assertEquals(3, fast.blocks().size());
        assertEquals("minecraft:pig", fast.entities().get(0).entityType());
        // Entity positions are relative too: 100.5 − 100 = 0.5.
        assertEquals(0.5D, fast.entities().get(0).x());

        // slow_light must capture the same blocks as fast_heavy; this save passes false for
        // entities, so it stores none.
        game.applyConfig("saveMode", "slow_light");
        BuildArchive slow = MineGitMod.buildStorage().load(game.save(false, "Tower", "100 64 0 101 65 0", "Discord upload failed: "));
        game.applyConfig("saveMode", "fast_heavy");
        assertEquals(new HashSet<>(fast.blocks()), new HashSet<>(slow.blocks()));
        assertTrue(slow.entities().isEmpty());
    }

    @Test
    void saveRepoAddsNumberedVersionsAndKeepsTheLatestUnderTheRepoId() throws Exception {
        game.input("setblock 110 64 0 minecraft:dirt");
        // Adds a dirt version to R1 under the new name Tower 2.
        game.await("/minegit save_repo R1 false " + TestGame.base64("Tower 2") + " - - 110 64 0 110 64 0", "Repository update failed: ");
        assertTrue(game.output.contains("[feedback] MineGit updated repository R1. Uploading update..."));
        game.input("setblock 110 64 0 minecraft:glass");
        // The second save passes - for the name.
        game.await("/minegit save_repo R1 false - - - 110 64 0 110 64 0", "Repository update failed: ");

        // R1 already had V0.1, so the two saves become V0.2 (R1_V2) and V0.3 (R1_V3); the latest
        // also overwrites the R1 archive, with its code set to R1.
        assertEquals("minecraft:dirt", MineGitMod.buildStorage().load("R1_V2").blocks().get(0).blockId());
        BuildArchive latest = MineGitMod.buildStorage().load("R1");
        assertEquals("R1", latest.metadata().code());
        assertEquals("minecraft:glass", latest.blocks().get(0).blockId());
        RepositoryEntry entry = MineGitMod.buildStorage().readRepositoryIndex().get("R1");
        assertEquals(List.of("Version V0.1", "Version V0.2", "Version V0.3"), entry.versions().stream().map(v -> v.label()).toList());
        assertEquals("R1_V3", entry.versions().get(2).code());
        // The version name Tower 2 does not rename the project.
        assertEquals("Tower", entry.projectName());

        // An unknown repository id is refused with an error.
        game.await("/minegit save_repo NOPE false - - - 110 64 0 110 64 0", "[error] MineGit could not update that repository.");
    }

    @Test
    void fetchStreamsThePreviewAtThePlayerAndRefusesWhileLoading() throws Exception {
        // Fetch anchors the preview at the player; the second fetch in the same tick is refused
        // because the first is still streaming layers, and the lowercase code is accepted.
        String code = build(120, "minecraft:stone", "minecraft:glass", "minecraft:dirt");
        game.input("tp 130 64 5");
        game.output.clear();
        game.input("/minegit fetch " + code.toLowerCase(), "/minegit fetch " + code);
        assertTrue(game.output.contains("[feedback] MineGit loaded blueprint Build"));
        assertTrue(game.output.contains("[error] MineGit is already loading or placing a build. Wait for it to finish first."));
        game.awaitOutput("100% Done");
        assertEquals(new class_2338(130, 64, 5), MineGitClient.blueprintState().anchor());
        // Preview entities sit at block centres: the glass is at x offset 1, so 130 + 1 + 0.5 =
        // 131.5, with y 64.5 and z 5.5.
        assertTrue(preview().contains("block_display minecraft:glass at 131.5 64.5 5.5"));
        // With previewTransparencyPercent at 50, the shadow value is 0.5.
        assertTrue(preview().endsWith("shadow 0.5"), "the shadow strength follows the 50% transparency");
        assertEquals(3, game.game.client.field_1687.entities().size());

        // A code with no archive behind it is reported as an error.
        game.await("/minegit fetch ABCDEF", "[error] MineGit could not load code ABCDEF");
        game.input("/minegit unload");
    }

    @Test
    void moveHereMovesTheLoadedBlueprint() throws Exception {
        // Before anything is loaded, move_here reports that no blueprint is loaded.
        game.await("/minegit move_here 1 2 3", "[error] No MineGit blueprint is loaded.");
        loaded(build(135, "minecraft:stone", "minecraft:glass", "minecraft:dirt"));
        // Moving re-anchors the preview: the glass moves to 140 + 1 + 0.5, 70.5, 5.5.
        game.input("/minegit move_here 140 70 5");
        assertEquals(new class_2338(140, 70, 5), MineGitClient.blueprintState().anchor());
        assertTrue(preview().contains("block_display minecraft:glass at 141.5 70.5 5.5"));
        game.input("/minegit unload");
    }

    @Test
    void placeBuildsLayerByLayerThenEntitiesAndClearsThePreview() throws Exception {
        // Three layers of one block each, so each layer is a third of the work; the pig stands at
        // the top.
        game.input("setblock 145 64 0 minecraft:oak_log[axis=x]", "setblock 145 65 0 minecraft:stone", "setblock 145 66 0 minecraft:glass",
                "summon minecraft:pig 145.5 66 0.5");
        String code = game.save(true, "Pillar", "145 64 0 145 66 0", "Discord upload failed: ");
        loaded(code);
        game.input("/minegit move_here 150 64 0");
        game.output.clear();
        game.input("/minegit place");
        assertTrue(game.output.contains("[feedback] MineGit started placing Pillar"));
        // At 33% only the bottom layer exists: the log keeps its axis, the top cell is still air
        // and the pig has not spawned yet.
        game.awaitOutput("[actionbar] 33%");
        assertEquals("minecraft:oak_log[axis=x]", game.block(150, 64, 0));
        assertEquals("minecraft:air", game.block(150, 66, 0));
        assertFalse(hasPigAt("150.5"));
        game.awaitOutput("100% Done");
        assertEquals("minecraft:glass", game.block(150, 66, 0));
        assertTrue(hasPigAt("150.5"));
        // After placing, the blueprint is unloaded and its preview entities are gone, so a second
        // place finds nothing loaded.
        assertFalse(MineGitClient.blueprintState().loaded());
        assertTrue(game.game.client.field_1687.entities().isEmpty());
        game.await("/minegit place", "[error] No MineGit blueprint is loaded.");
    }

    @Test
    void unloadDropsTheSessionAndStopsStreaming() throws Exception {
        String code = build(155, "minecraft:stone", "minecraft:glass", "minecraft:dirt");
        game.output.clear();
        // Unload comes in the same tick as fetch, before its layers finish streaming.
        game.input("/minegit fetch " + code, "/minegit unload");
        assertTrue(game.output.contains("[feedback] MineGit unloaded the blueprint."));
        // Waits well past several 0.05 s layer delays, then ticks, so any layer still pending
        // would have arrived.
        game.input("wait 0.3");
        Thread.sleep(300);
        game.input("");
        assertFalse(MineGitClient.blueprintState().loaded());
        assertTrue(game.game.client.field_1687.entities().isEmpty());
        game.await("/minegit place", "[error] No MineGit blueprint is loaded.");
    }

    @Test
    void undoAndRedoFollowTheStacksCappedByUndoLimit() throws Exception {
        // Undo repeats until the stack is empty, because earlier tests may have left changes on
        // it.
        while (!game.lines("/minegit undo").contains("[error] MineGit has nothing to undo.")) {
            game.input("");
        }
        // With undoLimit 2, only the last two of the three placements below can be undone.
        game.applyConfig("undoLimit", 2);
        String code = build(160, "minecraft:stone");
        // Places the one-stone build at x 160, 161 and 162 on y 70.
        for (int x = 160; x <= 162; x++) {
            placeAt(code, x, 70, 0);
        }
        // The first undo removes 162 and the second removes 161; the third finds nothing, and 160
        // stays stone because the limit dropped it.
        assertEquals(List.of("[feedback] MineGit undid the last change."), game.lines("/minegit undo"));
        game.input("/minegit undo");
        assertEquals("minecraft:air", game.block(161, 70, 0));
        assertEquals(List.of("[error] MineGit has nothing to undo."), game.lines("/minegit undo"));
        assertEquals("minecraft:stone", game.block(160, 70, 0));
        // Redo brings back 161.
        assertEquals(List.of("[feedback] MineGit redid the last change."), game.lines("/minegit redo"));
        assertEquals("minecraft:stone", game.block(161, 70, 0));
        // A new placement empties the redo stack.
        placeAt(code, 163, 70, 0);
        assertEquals(List.of("[error] MineGit has nothing to redo."), game.lines("/minegit redo"));
        game.applyConfig("undoLimit", 20);
    }

    @Test
    void rotateByQuarterTurnsMovesBlocksAndTurnsTheirProperties() throws Exception {
        // The pig stands on the rail's cell (171.5, 0.5), so its move can be checked after the
        // turn.
        game.input("summon minecraft:pig 171.5 64 0.5");
        String code = transformBuild(170);
        loaded(code);
        // A 90-degree turn moves the rail from offset 1 0 0 to 0 0 1; the stairs turn from north
        // to east, the rail from south_east to south_west, the log from x to z and the sign from
        // rotation 4 to 8.
        game.await("/minegit rotate 90", "100% Done");
        assertTrue(game.output.contains("[feedback] MineGit rotated the blueprint by 90 degrees."));
        placeAt(null, 180, 64, 0);
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom,shape=inner_left]", game.block(180, 64, 0));
        assertEquals("minecraft:rail[shape=south_west]", game.block(180, 64, 1));
        assertEquals("minecraft:oak_log[axis=z]", game.block(180, 65, 0));
        assertEquals("minecraft:oak_sign[rotation=8] {id:\"minecraft:oak_sign\"}", game.block(180, 65, 1));
        assertTrue(hasPigAt("180.5 64.0 1.5"), "the pig stands in the rail's new cell");
        // A door turns from facing north to east and keeps its hinge.
        loaded(build(175, "minecraft:oak_door[facing=north,hinge=left]"));
        game.await("/minegit rotate 90", "100% Done");
        placeAt(null, 177, 64, 5);
        assertEquals("minecraft:oak_door[facing=east,hinge=left]", game.block(177, 64, 5));
    }

    @Test
    void rotateByAFreeAngleRoundsPositionsAndKeepsProperties() throws Exception {
        // 45 degrees is not a quarter turn: positions are rounded, so the rail lands at 191 64 1,
        // and the stairs, rail and log keep their properties.
        loaded(transformBuild(185));
        game.await("/minegit rotate 45", "100% Done");
        placeAt(null, 190, 64, 0);
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=inner_left]", game.block(190, 64, 0));
        assertEquals("minecraft:rail[shape=south_east]", game.block(191, 64, 1));
        assertEquals("minecraft:oak_log[axis=x]", game.block(190, 65, 0));
    }

    @Test
    void flipTurnsTheBlueprintUpsideDown() throws Exception {
        loaded(transformBuild(195));
        // Flip swaps the two layers: the log from the top comes down to y 64 and the stairs go up
        // to y 65, with properties unchanged.
        game.await("/minegit flip", "100% Done");
        assertTrue(game.output.contains("[feedback] MineGit flipped the blueprint upside down."));
        placeAt(null, 200, 64, 0);
        assertEquals("minecraft:oak_log[axis=x]", game.block(200, 64, 0));
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=inner_left]", game.block(200, 65, 0));
    }

    @Test
    void scaleGrowsAndShrinksEachBlock() throws Exception {
        loaded(transformBuild(205));
        // At 200% each block becomes 2 × 2 × 2, so the four blocks give 4 × 8 = 32; 50% then
        // brings them back to 4.
        game.await("/minegit scale 200", "100% Done");
        assertEquals(32, MineGitClient.blueprintState().archive().blocks().size());
        game.await("/minegit scale 50", "100% Done");
        assertEquals(4, MineGitClient.blueprintState().archive().blocks().size());
        // The command parser checks the scale argument, with 10 as the lowest value.
        assertEquals(List.of("[syntax] Integer must not be less than 10, found 5 at: minegit scale 5<--HERE"), game.lines("/minegit scale 5"));
        placeAt(null, 210, 64, 0);
        // After 200% and then 50%, the layout matches the original: the stairs at offset 0 and the
        // rail at x offset 1.
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=inner_left]", game.block(210, 64, 0));
        assertEquals("minecraft:rail[shape=south_east]", game.block(211, 64, 0));
    }

    @Test
    void randomizerPlacesAStoredCodeAboveThePointReplacingOnlySoftBlocks() throws Exception {
        // Before any codes are stored, randomizer place reports that there are none.
        game.await("/minegit randomizer place 220 63 0", "[error] MineGit randomizer has no saved codes.");
        String code = build(215, "minecraft:stone", "minecraft:stone", "minecraft:stone", "minecraft:stone", "minecraft:stone",
                "minecraft:stone", "minecraft:stone");
        // set takes base64 of newline-separated codes; a lowercase copy, a blank and a duplicate
        // still give a count of 1 in the message.
        assertEquals(List.of("[feedback] MineGit randomizer saved 1 code(s)."),
                game.lines("/minegit randomizer set " + TestGame.base64(code.toLowerCase() + "\n \n" + code)));
        // Seven cells at y 64, above the target row at y 63; index 5 is dirt, and the rest are
        // plants, a sapling, kelp or air.
        String[] below = {"short_grass", "poppy", "wheat", "oak_sapling", "kelp_plant", "dirt", "air"};
        for (int index = 0; index < below.length; index++) {
            game.input("setblock " + (220 + index) + " 64 0 minecraft:" + below[index]);
        }
        // The build lands one above the given point, 63 + 1 = 64; stone replaces every cell except
        // the dirt.
        game.await("/minegit randomizer place 220 63 0", "100% Done");
        for (int index = 0; index < below.length; index++) {
            assertEquals(index == 5 ? "minecraft:dirt" : "minecraft:stone", game.block(220 + index, 64, 0), below[index]);
        }
        // Placing with the randomizer leaves no blueprint loaded.
        assertFalse(MineGitClient.blueprintState().loaded());
    }

    @Test
    void giveHandsOutEachToolAndAll() {
        clearInventory();
        // Each tool goes to the first free slot, so the eight gives fill slots 0 to 7 in this
        // order, and give all produces the same order.
        for (String tool : List.of("saver", "loader", "configs", "repository", "rotate", "randomizer", "undo", "visualizer")) {
            assertEquals(List.of("[feedback] MineGit gave you " + tool + "."), game.lines("/minegit give " + tool));
        }
        List<String> names = List.of("Saver", "Loader", "Configs", "Repository", "Rotate", "Randomizer", "Undo", "Tools Visualizer");
        assertEquals(names, hotbarNames().subList(0, 8));
        clearInventory();
        game.input("/minegit give all");
        assertEquals(names, hotbarNames().subList(0, 8));
        assertTrue(MineGitItems.isToolsVisualizer(game.game.player.method_31548().method_5438(7)));
    }

    @Test
    void projectBookIsGivenForAKnownRepository() {
        clearInventory();
        // An unknown repository gets an error; a known one gives a book named after its project
        // and carrying its repo id.
        assertEquals(List.of("[error] Repository not found."), game.lines("/minegit project_book R7"));
        game.input("/minegit project_book R1");
        class_1799 book = game.game.player.method_31548().method_5438(0);
        assertTrue(MineGitItems.isProjectBook(book));
        assertEquals("R1", MineGitItems.projectBookRepoId(book));
        assertEquals("Project: Tower", book.method_7964().getString());
    }

    @Test
    void setUndoNameRenamesOnlyTheHeldUndoTool() {
        clearInventory();
        // set_undo_name true turns the held undo tool into redo and false turns it back; with
        // another item held it is refused.
        game.input("/minegit give undo", "hold 0", "/minegit set_undo_name true");
        assertTrue(MineGitItems.isRedo(game.game.player.method_6047()));
        game.input("/minegit set_undo_name false");
        assertTrue(MineGitItems.isUndo(game.game.player.method_6047()));
        game.input("hold 1");
        assertEquals(List.of("[error] Hold the MineGit undo tool first."), game.lines("/minegit set_undo_name true"));
    }

    @Test
    void visualizerSwapsInTheToolsAndRestoresTheHotbar() {
        clearInventory();
        class_1661 inventory = game.game.player.method_31548();
        // A diamond in hotbar slot 0 and a stone in slot 40, both checked after disable.
        inventory.method_5447(0, new class_1799(net.minecraft.class_1802.DIAMOND));
        inventory.method_5447(40, new class_1799(net.minecraft.class_1802.STONE));
        // Enabling twice must not swap twice; the hotbar shows seven tools in an order different
        // from give all's.
        game.input("/minegit visualizer enable", "/minegit visualizer enable");
        assertEquals(List.of("Saver", "Loader", "Rotate", "Randomizer", "Configs", "Repository", "Undo"), hotbarNames().subList(0, 7));
        // An item placed in slot 8 while the tools are out is kept after disable; the diamond
        // returns to slot 0 and the visualizer ends up in slot 1.
        inventory.method_5447(8, new class_1799(net.minecraft.class_1802.DIAMOND));
        game.input("/minegit visualizer disable");
        assertEquals("Diamond", hotbarNames().get(0));
        assertEquals("Diamond", hotbarNames().get(8), "an item picked up while the tools were out is kept");
        assertEquals("Stone", inventory.method_5438(40).method_7964().getString());
        assertTrue(MineGitItems.isToolsVisualizer(inventory.method_5438(1)));
    }

    @Test
    void configApplyNormalizesSavesAndSyncsToThePlayer() throws Exception {
        // The config is kept so it can be restored at the end.
        MineGitConfig before = MineGitMod.config();
        game.applyConfig("previewLimit", 7);
        JsonObject changed = new Gson().toJsonTree(MineGitMod.config()).getAsJsonObject();
        // undoLimit 0 is replaced by 20 while the earlier previewLimit 7 stays.
        changed.addProperty("undoLimit", 0);
        assertEquals(List.of("[feedback] MineGit config updated."), game.lines("/minegit config apply " + TestGame.base64(changed.toString())));
        // One tick lets the synced config reach the client.
        game.input("");
        assertEquals(7, ClientConfigState.get().previewLimit());
        assertEquals(20, ClientConfigState.get().undoLimit());
        assertTrue(game.read("minegit.json").contains("\"previewLimit\": 7"));
        // - is not an encoded JSON object: through chat it prints an error, and run straight
        // through the dispatcher it throws a syntax exception.
        assertEquals(List.of("[error] MineGit could not read that config payload."), game.lines("/minegit config apply -"));
        assertThrows(com.mojang.brigadier.exceptions.CommandSyntaxException.class, () -> game.game.server.dispatcher()
                .execute("minegit config apply -", new net.minecraft.class_2168(game.game.server, game.game.player, 0)));
        // The server config is reset directly, then applied again so that the client copy and the
        // file follow.
        MineGitMod.updateConfig(before);
        game.input("/minegit config apply " + TestGame.base64(new Gson().toJson(before)), "");
    }

    @Test
    void previewLayersAreChunkedWithoutLosingBlocks() throws Exception {
        // A 25 × 25 stone field of 625 blocks, set straight into the world instead of with 625
        // command lines.
        for (int x = 0; x < 25; x++) {
            for (int z = 0; z < 25; z++) {
                game.game.server.world().method_8652(new class_2338(300 + x, 64, z), net.minecraft.class_7923.field_41175.method_63535(
                        net.minecraft.class_2960.method_60654("minecraft:stone")).method_9564(), 3);
            }
        }
        loaded(game.save(false, "Field", "300 64 0 324 64 24", "Discord upload failed: "));
        assertEquals(625, MineGitClient.blueprintState().archive().blocks().size());
        // All 625 blocks are in the archive, but only previewLimit's 500 preview entities are
        // shown for the single layer.
        assertEquals(500, game.game.client.field_1687.entities().size());
        game.input("/minegit unload");
    }

    @Test
    void codesThatLeaveTheBuildsFolderAreRefused() {
        // Codes containing .. or / are refused, and nothing is written outside the builds folder.
        assertFalse(MineGitMod.buildStorage().exists("../minegit"));
        assertThrows(IllegalArgumentException.class, () -> MineGitMod.buildStorage().load("../x"));
        assertThrows(IllegalArgumentException.class, () -> MineGitMod.buildStorage().importRemote("a/b", "{}"));
        assertFalse(Files.exists(game.configDir.resolve("minegit/x.json")));
    }

    @Test
    void payloadsSurviveTheCodecAndRefuseOverlongStrings() {
        class_9129 buf = new class_9129();
        // Round trip with a negative coordinate and a non-ASCII character; a 33-character first
        // string and a 16,385-character config string are too long to encode.
        BlueprintPayload payload = new BlueprintPayload("layer", "[{\"x\":1}] é", -3, 64, 7);
        BlueprintPayload.CODEC.encode(buf, payload);
        assertEquals(payload, BlueprintPayload.CODEC.decode(buf));
        assertThrows(IllegalArgumentException.class, () -> BlueprintPayload.CODEC.encode(new class_9129(), new BlueprintPayload("x".repeat(33), "", 0, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> ConfigSyncPayload.CODEC.encode(new class_9129(), new ConfigSyncPayload("x".repeat(16_385))));
    }


    /**
     * A row of blocks along x from the given x at y 64, z 0, saved; returns its code.
     */
    private static String build(int x, String... blocks) throws Exception {
        // Block index i goes to x + i, so the box runs from x to x + count − 1 on one row.
        for (int index = 0; index < blocks.length; index++) {
            game.input("setblock " + (x + index) + " 64 0 " + blocks[index]);
        }
        return game.save(false, "Build", x + " 64 0 " + (x + blocks.length - 1) + " 64 0", "Discord upload failed: ");
    }

    /**
     * Stairs and a rail on the bottom layer, a log and a sign above: every rotated property kind.
     */
    private static String transformBuild(int x) throws Exception {
        // Four blocks: stairs at x and a rail at x + 1 on y 64, a log and a sign above; saved with
        // entities so that a pig summoned nearby is included.
        game.input("setblock " + x + " 64 0 minecraft:oak_stairs[facing=north,shape=inner_left]",
                "setblock " + (x + 1) + " 64 0 minecraft:rail[shape=south_east]",
                "setblock " + x + " 65 0 minecraft:oak_log[axis=x]", "setblock " + (x + 1) + " 65 0 minecraft:oak_sign[rotation=4]");
        return game.save(true, "Shapes", x + " 64 0 " + (x + 1) + " 65 0", "Discord upload failed: ");
    }

    private static void loaded(String code) throws Exception {
        // Returns only once the preview has finished streaming.
        game.await("/minegit fetch " + code, "100% Done");
    }

    /**
     * Places the given build, or the loaded blueprint when the code is null, with its anchor there.
     */
    private static void placeAt(String code, int x, int y, int z) throws Exception {
        // With a code, the build is fetched first; then the anchor is set and the helper waits
        // until placing is done.
        if (code != null) {
            loaded(code);
        }
        game.input("/minegit move_here " + x + " " + y + " " + z);
        game.await("/minegit place", "[actionbar] 100% Done");
    }

    private static String preview() {
        // All preview lines joined, so contains and endsWith can check them in one string.
        return String.join("\n", game.lines("preview"));
    }

    private static boolean hasPigAt(String position) {
        // Matches the start of each entity's text, so a prefix such as 150.5 matches any pig with
        // that x.
        return game.game.server.world().entities().stream().map(class_1297::toString).anyMatch(text -> text.startsWith("minecraft:pig at " + position));
    }

    private static void clearInventory() {
        class_1661 inventory = game.game.player.method_31548();
        // Every slot is emptied, and hold 0 selects the first hotbar slot.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            inventory.method_5447(slot, class_1799.empty());
        }
        game.input("hold 0");
    }

    private static List<String> hotbarNames() {
        class_1661 inventory = game.game.player.method_31548();
        // Display names of the nine hotbar slots, used to check the order of the tools.
        return java.util.stream.IntStream.range(0, 9).mapToObj(slot -> inventory.method_5438(slot).method_7964().getString()).toList();
    }
}
