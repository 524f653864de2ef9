/*
 * Drives the client tools through one shared TestGame: each test plays input lines such as hold,
 * use, sneak, click, type, key and aim, then checks the printed lines, the open screen, the
 * blueprint state and the files written. The game starts once for the class with the
 * two-repository index and five blocks near the origin. Before each test the blueprint is
 * unloaded, aim, sneak and screens are reset, and the inventory is emptied and refilled by give
 * all with slot 0 held. Tests that change config values put them back at their end, because every
 * later test shares the same game.
 */
package com.bramevik.minegit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.TestGame;
import com.bramevik.minegit.item.MineGitItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_304;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client side, played with the tools, keys and screens as a player does, and the rules they
 * rest on.
 */
class ClientJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // A null webhook points uploads at a local port where nothing listens, so every save ends
        // with an upload failure line, and the tests wait for that line.
        game = TestGame.start(null, TestGame.REPOSITORIES);
        // Five blocks inside the box 0 64 0 to 2 65 1; the saver test expects exactly these five
        // in its archive, and savedBuild saves the same box.
        game.input("setblock 0 64 0 minecraft:stone", "setblock 1 64 0 minecraft:glass", "setblock 2 64 0 minecraft:dirt",
                "setblock 0 64 1 minecraft:oak_planks", "setblock 2 65 1 minecraft:oak_log");
    }

    @BeforeEach
    void reset() {
        // Unloading and closing first puts the client back in a known state, whatever the previous
        // test left loaded or open.
        game.input("/minegit unload", "aim none", "sneak off", "close");
        class_1661 inventory = game.game.player.method_31548();
        // Emptying every slot lets give all put the tools in fixed slots, so hold 0 to 6 always
        // picks Saver, Loader, Configs, Repository, Rotate, Randomizer and Undo.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            inventory.method_5447(slot, class_1799.empty());
        }
        game.input("/minegit give all", "hold 0");
    }

    @Test
    void saverSelectsTwoCornersAndSavesFromTheSaveScreen() throws Exception {
        // Sneak-use opens the save screen; with no corners selected yet, Save prints an error
        // instead of saving.
        game.input("sneak on", "use");
        assertEquals("[chat] MineGit needs two selected Saver points first.", game.lines("click Save").get(0));
        // Without sneaking, use sets a corner at the aimed block: this use sets the first one, and
        // the next use sets the second.
        game.input("close", "sneak off", "aim 0 64 0", "use");
        assertEquals(List.of("[actionbar] MineGit second point set at 2, 65, 1"), game.lines("aim 2 65 1", "use"));
        // Empty lines only tick the game, so the selection outline exists before preview reads it
        // as end_rod entries.
        game.input("", "", "", "", "", "");
        assertTrue(game.lines("preview").get(0).contains("end_rod="));
        String image = "https://example.com/builds/my-tower-front.png";
        // Fields 1, 2 and 3 are the name, the image link and the description, in that order, as
        // the metadata checks below show.
        game.input("sneak on", "use", "type 1 My Tower", "type 2 " + image, "type 3 Two floors", "click Include entities");
        List<String> screen = game.lines("screen");
        assertEquals("[screen] MineGit Save", screen.get(0));
        assertTrue(screen.contains("[widget] checkbox \"Include entities\" checked=true"));
        // The new archive's code is found as the file name that appears in the builds folder
        // between the two listings.
        java.util.Set<String> before = game.codes();
        game.await("click Save", "Discord upload failed: ");
        // A finished save closes the screen, so no screen is current.
        assertNull(game.game.client.field_1755);
        java.util.Set<String> added = game.codes();
        added.removeAll(before);
        var archive = MineGitMod.buildStorage().load(added.iterator().next());
        assertEquals("My Tower", archive.metadata().name());
        assertEquals("Two floors", archive.metadata().description());
        assertEquals(image, archive.metadata().image());
        assertTrue(archive.metadata().includeEntities());
        // The box holds 3 × 2 × 2 = 12 cells, but only its five non-air blocks are stored.
        assertEquals(5, archive.blocks().size());

        // Still sneaking, use reopens the save screen; Update Repository lists the player's
        // repositories, and choosing Tower adds a second version to R1.
        game.input("use", "click Update Repository");
        assertTrue(game.lines("screen").contains("[screen] Update Repository"));
        game.await("click Tower", "Repository update failed: ");
        assertTrue(Files.exists(game.builds().resolve("R1_V2.json")));
    }

    @Test
    void loaderLoadsPlacesAndManagesTheBlueprint() throws Exception {
        // A fresh archive of the setup box, whose code is typed into the loader below.
        String code = savedBuild();
        // Load with an empty code field closes the screen and loads nothing.
        game.input("hold 1", "use", "click Load");
        assertNull(game.game.client.field_1755);
        assertFalse(MineGitClient.blueprintState().loaded());
        // The code is typed in lowercase with spaces around it, so loading must trim it and ignore
        // case.
        game.input("use", "type 1  " + code.toLowerCase() + " ");
        game.await("click Load", "100% Done");
        assertTrue(MineGitClient.blueprintState().loaded());
        // Sneak-use with a blueprint loaded opens BlueprintManageScreen, whose three buttons are
        // checked in order.
        game.input("sneak on", "use");
        assertEquals(List.of("[screen] MineGit Blueprint", "[widget] button \"Unload\" visible=true active=true",
                "[widget] button \"Move Here\" visible=true active=true", "[widget] button \"Load\" visible=true active=true"), game.lines("screen"));
        // Move Here sends the player's block position, so the anchor becomes the tp target.
        game.input("tp 40 70 40", "click Move Here");
        assertEquals(new class_2338(40, 70, 40), MineGitClient.blueprintState().anchor());
        game.input("use", "click Unload");
        assertFalse(MineGitClient.blueprintState().loaded());

        // The same steps without screens: with sneak off, use with the loader places the
        // blueprint, and the build's min-corner stone at 0 64 0 lands at the anchor 40 70 40.
        game.await("/minegit fetch " + code, "100% Done");
        game.input("sneak off", "/minegit move_here 40 70 40");
        game.await("use", "[actionbar] 100% Done");
        assertEquals("minecraft:stone", game.block(40, 70, 40));
        // Fetched again because placing unloads the blueprint; the manage screen's Load button
        // then clears local state and sends place.
        game.await("/minegit fetch " + code, "100% Done");
        game.input("sneak on", "use");
        game.await("click Load", "[feedback] MineGit started placing");
        game.awaitOutput("[actionbar] 100% Done");
    }

    @Test
    void previewFollowsTheAimWithAnchorModeOffsetAndScaleKeys() throws Exception {
        // With previewLimit 4 only four preview entities appear, although the build has five
        // blocks.
        String code = savedBuild();
        game.applyConfig("previewLimit", 4);
        game.await("/minegit fetch " + code, "100% Done");
        assertEquals(4, game.game.client.field_1687.entities().size());
        game.applyConfig("previewLimit", 500);

        // While following the aim, the anchor sits one block above the aimed block: aiming at 10
        // 64 10 gives 10 65 10.
        game.input("hold 1", "aim 10 64 10", "");
        assertEquals(new class_2338(10, 65, 10), MineGitClient.blueprintState().anchor());
        // Attack with no aim switches the anchor to Center mode, which moves the anchor for this
        // build from 10 65 10 to 9 65 9.
        game.input("aim none");
        assertEquals(List.of("[actionbar] Anchor: Center"), game.lines("attack"));
        game.input("aim 10 64 10", "");
        assertEquals(new class_2338(9, 65, 9), MineGitClient.blueprintState().anchor());
        // The toggle key goes back to the corner mode, so the anchor is 10 65 10 again.
        game.input("key key.minegit.toggle_anchor_mode", "");
        assertEquals(new class_2338(10, 65, 10), MineGitClient.blueprintState().anchor());

        // Facing east, the offset key moves the anchor from 10 to 11 on x.
        game.input("tp 10 64 10 east", "key key.minegit.offset_up", "");
        assertEquals(new class_2338(11, 65, 10), MineGitClient.blueprintState().anchor());
        // With follow off, aiming somewhere else leaves the anchor where it was.
        assertEquals(List.of("[actionbar] Preview Follow: Off"), game.lines("key key.minegit.toggle_preview_follow"));
        game.input("aim 20 64 20", "");
        assertEquals(new class_2338(11, 65, 10), MineGitClient.blueprintState().anchor());
        // The size key raises the scale by 10 points from 100%, and reports it both as feedback
        // and on the action bar.
        game.await("key key.minegit.preview_size_up", "[feedback] MineGit scaled the blueprint to 110%.");
        assertTrue(game.output.contains("[actionbar] Build Scale 110%"));
        // Follow is turned back on so that later tests sharing the game don't start with it off.
        game.input("key key.minegit.toggle_preview_follow");
    }

    @Test
    void configsScreenEditsSavesAndExplainsEachOption() throws Exception {
        // The configs screen prints 17 lines; options below the visible area, such as Undo Limit,
        // exist but are hidden and inactive until scrolled to.
        game.input("hold 2", "use");
        List<String> screen = game.lines("screen");
        assertEquals(17, screen.size());
        assertTrue(screen.contains("[widget] button \"Undo Limit\" visible=false active=false"));
        // Scrolling far down brings Save Mode into view and pushes Preview Webhook out of it.
        game.input("scroll -100");
        assertTrue(game.lines("screen").contains("[widget] button \"Save Mode\" visible=true active=true"));
        assertFalse(game.lines("screen").contains("[widget] button \"Preview Webhook\" visible=true active=true"));
        // Each option opens its own screen, with the help text wrapped over several lines; Help
        // sends the whole text to chat as one line.
        game.input("click Layer Delay (sec)");
        assertEquals(List.of("[screen] Layer Delay (sec)", "[screen] Seconds between each loaded or placed Y", "[screen] layer."),
                game.lines("screen").subList(0, 3));
        assertEquals(List.of("[chat] Layer Delay (sec): Seconds between each loaded or placed Y layer."), game.lines("click Help"));
        // A decimal comma is accepted: 0,25 becomes 0.25 in the client state, the server config
        // and the file.
        game.input("type 1 0,25");
        assertEquals("[actionbar] MineGit configs saved.", game.lines("click Save").get(0));
        assertEquals(0.25D, ClientConfigState.get().layerLoadingDelaySeconds());
        assertEquals(0.25D, MineGitMod.config().layerLoadingDelaySeconds());
        assertTrue(game.read("minegit.json").contains("\"layerLoadingDelaySeconds\": 0.25"));

        // 7 is saved, and the later inputs many and a blank leave it at 7, as checked below; Back
        // from Preview Limit returns to the list.
        game.input("scroll -100", "click Undo Limit", "type 1 7", "click Save", "scroll -100", "click Undo Limit", "type 1 many", "click Save",
                "scroll -100", "click Undo Limit", "type 1  ", "click Save", "scroll -100", "click Preview Limit", "click Back");
        assertEquals(7, ClientConfigState.get().undoLimit());
        assertEquals("[screen] MineGit Configs", game.lines("screen").get(0));
        // Save Mode opens a choice screen; the picked option is marked [Selected] and stored as
        // slow_light.
        game.input("scroll -100", "click Save Mode", "click Slow and light");
        assertTrue(game.lines("screen").contains("[widget] button \"[Selected] Slow and light\" visible=true active=true"));
        // Layer delay goes back to 0.05 s so that later loads stay quick.
        game.input("click Save", "scroll -100", "click Layer Delay (sec)", "type 1 0.05", "click Save", "close");
        assertEquals("slow_light", MineGitMod.config().saveMode());

        // Opening Preview Webhook and saving without typing keeps the stored URL as it was.
        String webhook = MineGitMod.config().webhookUrl();
        assertTrue(webhook.length() > 32);
        game.input("use", "click Preview Webhook", "click Save");
        assertTrue(game.read("minegit.json").contains("\"webhookUrl\": \"" + webhook + "\""));
        // Appending a slash and x's brings the URL to exactly 100 characters (length + 1 + (100 −
        // length − 1)), so the field must accept that many.
        String longer = webhook + "/" + "x".repeat(100 - webhook.length() - 1);
        game.input("click Preview Webhook", "type 1 " + longer, "click Save", "close");
        assertTrue(game.read("minegit.json").contains("\"webhookUrl\": \"" + longer + "\""));
        assertEquals(longer, MineGitMod.config().webhookUrl());
        // Webhook, save mode and undo limit are restored to the start values for the tests that
        // follow.
        game.applyConfig("webhookUrl", webhook);
        game.applyConfig("saveMode", "fast_heavy");
        game.applyConfig("undoLimit", 20);
    }

    @Test
    void repositoryScreenGivesTheBookAndFetchesAVersion() throws Exception {
        // The saved build is stored again under code R1, so the R1 version entry, whose code is
        // R1, has an archive to load.
        MineGitMod.buildStorage().save(MineGitMod.buildStorage().load(savedBuild()).withCode("R1"));
        game.input("hold 3", "use");
        assertEquals(List.of("[screen] Repository", "[widget] button \"Tower\" visible=true active=true",
                "[widget] button \"Close\" visible=true active=true"), game.lines("screen"));
        // Choosing a repository gives its project book in slot 8 and lists its versions; a version
        // button loads that archive, whose name is Saved.
        game.input("click Tower");
        assertTrue(MineGitItems.isProjectBook(game.game.player.method_31548().method_5438(8)));
        assertTrue(game.lines("screen").contains("[widget] button \"[Version V0.1]\" visible=true active=true"));
        game.await("click [Version V0.1]", "[feedback] MineGit loaded blueprint Saved");
    }

    @Test
    void projectBookOpensItsVersions() {
        // After the reset the tools fill slots 0 to 7, so the book lands in slot 8; using it opens
        // that repository's versions screen.
        game.input("/minegit project_book R1", "hold 8", "use");
        assertEquals("[screen] Repository Versions", game.lines("screen").get(0));
        assertTrue(game.lines("screen").contains("[widget] button \"[Version V0.1]\" visible=true active=true"));
    }

    @Test
    void rotateToolSendsItsModeAndCyclesItKeepingItInTheFile() throws Exception {
        // Use with the rotate tool sends the current mode's degrees; attack with no aim then moves
        // on to the next mode.
        game.await("/minegit fetch " + savedBuild(), "100% Done");
        game.input("hold 4");
        game.await("use", "[feedback] MineGit rotated the blueprint by " + ClientToolState.rotateMode().degrees() + " degrees.");
        game.input("attack");
        // The cycle key is pressed until FLIP comes up, whatever mode the earlier steps left; the
        // chosen mode is written to minegit-randomizer.json.
        while (ClientToolState.rotateMode() != ClientToolState.RotateMode.FLIP) {
            game.input("key key.minegit.cycle_rotate_mode", "");
        }
        game.await("use", "[feedback] MineGit flipped the blueprint upside down.");
        assertTrue(game.read("minegit-randomizer.json").contains("\"rotateMode\": \"FLIP\""));
        // Attack while aiming at a block keeps the mode; attack with no aim cycles it, wrapping
        // from FLIP to ROTATE_1.
        game.input("aim 0 64 0", "attack");
        assertEquals(ClientToolState.RotateMode.FLIP, ClientToolState.rotateMode());
        game.input("aim none", "attack");
        assertEquals(ClientToolState.RotateMode.ROTATE_1, ClientToolState.rotateMode());
    }

    @Test
    void randomizerScreenStoresCodesAndCombinationsAndTheToolUsesThem() throws Exception {
        // With no stored codes, use with the randomizer tool only reports that.
        game.input("hold 5");
        assertEquals(List.of("[actionbar] MineGit randomizer has no saved codes."), game.lines("use"));
        String code = savedBuild();
        // Sneak-use opens the randomizer screen, and + adds a field, making three code fields.
        game.input("sneak on", "use", "click +");
        assertEquals(3, game.lines("screen").stream().filter(line -> line.startsWith("[widget] field")).count());
        // The second field gets a blank; the file checked below keeps only the two copies of the
        // code, and the save reports 1 code.
        game.input("type 1 " + code, "type 2  ", "type 3 " + code);
        game.input("click Save Combination");
        assertTrue(game.lines("screen").stream().anyMatch(line -> line.startsWith("[widget] button \"Combination")));
        game.await("click Save", "[feedback] MineGit randomizer saved 1 code(s).");
        assertNull(game.game.client.field_1755);
        // Picking Combination 1 replaces the typed OTHER with the stored code.
        game.input("use", "type 1 OTHER", "click Combination 1");
        assertTrue(game.lines("screen").contains("[widget] field 1: \"" + code + "\" placeholder \"Build code 1\""));
        // Without sneaking, the first use loads a stored code and the second use places it.
        game.input("click Cancel", "sneak off");
        game.await("use", "[feedback] MineGit loaded blueprint Saved");
        game.awaitOutput("100% Done");
        game.await("use", "[feedback] MineGit started placing Saved");
        game.awaitOutput("[actionbar] 100% Done");

        JsonObject file = JsonParser.parseString(game.read("minegit-randomizer.json")).getAsJsonObject();
        assertEquals(List.of(code, code), file.getAsJsonArray("randomizerCodes").asList().stream().map(e -> e.getAsString()).toList());
        // An index one past the last combination must not fail; an empty code list reads back as
        // two blank fields and is not stored as a new combination.
        int combinations = ClientToolState.randomizerCombinations().size();
        ClientToolState.applyCombination(combinations);
        ClientToolState.setRandomizerCodes(List.of());
        ClientToolState.saveCurrentCombination();
        assertEquals(combinations, ClientToolState.randomizerCombinations().size());
        assertEquals(List.of("", ""), ClientToolState.randomizerCodes());
    }

    @Test
    void undoToolUndoesAndTogglesToRedo() throws Exception {
        // The result depends on what earlier tests left, so either undid or nothing to undo is
        // accepted.
        game.input("hold 6");
        assertTrue(game.lines("use").get(0).matches(".*(undid|nothing to undo).*"));
        // Attack with no aim turns the held undo tool into the redo tool, which shows after one
        // more tick.
        game.input("aim none");
        assertEquals(List.of("[actionbar] Redo"), game.lines("attack"));
        game.input("");
        assertTrue(MineGitItems.isRedo(game.game.player.method_6047()));
        assertTrue(game.lines("use").get(0).matches(".*(redid|nothing to redo).*"));
        // The toggle key turns it back into the undo tool.
        game.input("key key.minegit.toggle_undo_redo", "");
        assertTrue(MineGitItems.isUndo(game.game.player.method_6047()));
    }

    @Test
    void toolsVisualizerInTheOffhandSwapsTheToolsInAndOut() {
        // A diamond in slot 8 shows that swapping the tools back out leaves other items alone.
        game.game.player.method_31548().method_5447(8, new class_1799(net.minecraft.class_1802.DIAMOND));
        // Putting the visualizer from slot 7 in the offhand swaps the tool set in, so Rotate now
        // sits in slot 2, where Configs was.
        game.input("offhand 7", "");
        assertTrue(MineGitItems.isToolsVisualizer(game.game.player.method_6079()));
        assertTrue(MineGitItems.isRotate(game.game.player.method_31548().method_5438(2)));
        // Doing it again swaps the tools out: Configs is back in slot 2, the diamond in 8, the
        // visualizer in 7, and the offhand no longer holds it.
        game.input("offhand 7", "", "");
        assertTrue(MineGitItems.isConfig(game.game.player.method_31548().method_5438(2)));
        assertEquals("Diamond", game.game.player.method_31548().method_5438(8).method_7964().getString());
        assertTrue(MineGitItems.isToolsVisualizer(game.game.player.method_31548().method_5438(7)));
        assertFalse(MineGitItems.isToolsVisualizer(game.game.player.method_6079()));
    }

    @Test
    void keyBindingsAreRegisteredInTheMineGitCategoryWithNames() throws Exception {
        // Each of the eight bindings whose key starts with key.minegit. must be in the
        // minegit:controls category and have a name in en_us.json, as must the category.
        List<class_304> bindings = KeyBindingHelper.bindings().stream().filter(b -> b.translationKey().startsWith("key.minegit.")).toList();
        assertEquals(8, bindings.size());
        String lang = new String(MineGitClient.class.getResourceAsStream("/assets/minegit/lang/en_us.json").readAllBytes());
        for (class_304 binding : bindings) {
            assertEquals("minegit:controls", binding.category().id().toString());
            assertTrue(lang.contains("\"" + binding.translationKey() + "\""), binding.translationKey());
        }
        assertTrue(lang.contains("\"key.category.minegit.controls\""));
    }

    /**
     * Saves the setup box without entities and waits for the upload failure; returns the new
     * archive's code.
     */
    private static String savedBuild() throws Exception {
        return game.save(false, "Saved", "0 64 0 2 65 1", "Discord upload failed: ");
    }
}
