/*
 * Client entry point that wires network receivers, use handlers for the mod's items and a per-tick
 * chain of key and attack handlers. Payloads from the server are applied on the client thread to
 * ClientBlueprintState, ClientConfigState and ClientRepositoryState. Item and key handlers mostly
 * act by sending "minegit ..." commands through MineGitScreenUtil.runCommand. Static fields carry
 * state between ticks: the previous attack state used for edge detection, the last anchor sent
 * while the preview follows the crosshair, a player-adjusted offset, the follow switch and the
 * anchor mode.
 */
package com.bramevik.minegit.client;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.client.screen.BlueprintManageScreen;
import com.bramevik.minegit.client.screen.ConfigScreen;
import com.bramevik.minegit.client.screen.LoadBuildScreen;
import com.bramevik.minegit.client.screen.MineGitScreenUtil;
import com.bramevik.minegit.client.screen.ProjectVersionsScreen;
import com.bramevik.minegit.client.screen.RandomizerScreen;
import com.bramevik.minegit.client.screen.RepositoryScreen;
import com.bramevik.minegit.client.screen.SaveBuildScreen;
import com.bramevik.minegit.item.MineGitItems;
import com.bramevik.minegit.network.BlueprintPayload;
import com.bramevik.minegit.network.ConfigSyncPayload;
import com.bramevik.minegit.network.RepositorySyncPayload;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;

@Environment(EnvType.CLIENT)
public final class MineGitClient implements ClientModInitializer {
    /**
     * Single shared instances, exposed through the accessors below.
     */
    private static final ClientSelectionManager SELECTION_MANAGER = new ClientSelectionManager();
    private static final ClientBlueprintState BLUEPRINT_STATE = new ClientBlueprintState();
    /**
     * The previous tick's attack state, one per handler, so a miss-click fires once per press and
     * not on every tick it is held.
     */
    private static boolean rotateAttackPressed;
    private static boolean placementAttackPressed;
    private static boolean undoAttackPressed;
    /**
     * Records whether "visualizer enable" was the last command sent, so commands go out only on a
     * change.
     */
    private static boolean visualizerActive;
    private static boolean resizePressed;
    private static boolean offsetPressed;
    /**
     * The last anchor sent with move_here; null forces a resend on the next tick that has a block
     * hit.
     */
    private static class_2338 lastFollowAnchor;
    /**
     * Added to every follow anchor; reset to field_10980 on init or clear.
     */
    private static class_2338 previewOffset = class_2338.field_10980;
    private static boolean previewFollowEnabled = true;
    private static PlacementAnchorMode placementAnchorMode = PlacementAnchorMode.FIRST_POINT;

    public static ClientSelectionManager selectionManager() {
        return SELECTION_MANAGER;
    }

    public static ClientBlueprintState blueprintState() {
        return BLUEPRINT_STATE;
    }

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(BlueprintPayload.ID, (payload, context) -> {
            // execute defers the work onto the client thread, where the shared state below is also
            // read by the tick handlers.
            context.client().execute(() -> {
                // The selection is cleared for every blueprint payload, but the follow state is
                // reset only for init and clear, and before apply() runs.
                SELECTION_MANAGER.clear();
                if ("init".equals(payload.action()) || "clear".equals(payload.action())) {
                    lastFollowAnchor = null;
                    previewOffset = class_2338.field_10980;
                    previewFollowEnabled = true;
                    BLUEPRINT_STATE.setPreviewScaleMultiplier(1.0D);
                }
                BLUEPRINT_STATE.apply(payload);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ConfigSyncPayload.ID, (payload, context) ->
                context.client().execute(() -> {
                    // The payload goes into ClientConfigState first, and the parsed result is then
                    // handed to MineGitMod.updateConfig.
                    ClientConfigState.applyJson(payload.json());
                    MineGitMod.updateConfig(ClientConfigState.get());
                }));
        ClientPlayNetworking.registerGlobalReceiver(RepositorySyncPayload.ID, (payload, context) ->
                context.client().execute(() -> ClientRepositoryState.applyJson(payload.json())));

        // registerAll has an empty body; the call makes MineGitKeybindings initialise, which
        // registers every binding during client startup.
        MineGitKeybindings.registerAll();

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Any failed condition returns field_5811, so the use is left to other handlers. When
            // method_5715 is true, the saver opens SaveBuildScreen through the item-use handler
            // instead.
            if (!world.method_8608() || hand != class_1268.field_5808 || !MineGitItems.isSaver(player.method_6047()) || player.method_5715()) {
                return class_1269.field_5811;
            }
            SELECTION_MANAGER.select(hitResult.method_17777(), player);
            return class_1269.field_5812;
        });

        // Held-item checks run in a fixed order and the first match wins; each matched branch
        // returns field_5812, and an unmatched item returns field_5811.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (!world.method_8608() || hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            class_310 client = class_310.method_1551();
            if (MineGitItems.isSaver(player.method_6047()) && player.method_5715()) {
                client.method_1507(new SaveBuildScreen());
                return class_1269.field_5812;
            }
            if (MineGitItems.isLoader(player.method_6047())) {
                // With a blueprint loaded and method_5715 false, the loader places it; otherwise
                // it opens the manage screen when method_5715 is true and the load screen when it
                // is false.
                if (BLUEPRINT_STATE.loaded() && !player.method_5715()) {
                    MineGitScreenUtil.runCommand("minegit place");
                } else {
                    client.method_1507(player.method_5715() ? new BlueprintManageScreen() : new LoadBuildScreen());
                }
                return class_1269.field_5812;
            }
            if (MineGitItems.isConfig(player.method_6047())) {
                client.method_1507(new ConfigScreen());
                return class_1269.field_5812;
            }
            if (MineGitItems.isRepository(player.method_6047())) {
                client.method_1507(new RepositoryScreen("Repository", entry -> {
                }));
                return class_1269.field_5812;
            }
            if (MineGitItems.isRotate(player.method_6047())) {
                applyRotateMode(player);
                return class_1269.field_5812;
            }
            if (MineGitItems.isRandomizer(player.method_6047())) {
                if (player.method_5715()) {
                    client.method_1507(new RandomizerScreen());
                    return class_1269.field_5812;
                }
                if (BLUEPRINT_STATE.loaded()) {
                    MineGitScreenUtil.runCommand("minegit place");
                    return class_1269.field_5812;
                }
                // Picks uniformly among the trimmed, non-blank codes: ["a", " ", "b"] becomes
                // ["a", "b"], and nextInt(2) chooses between them.
                List<String> codes = ClientToolState.randomizerCodes().stream().map(String::trim).filter(value -> !value.isBlank()).toList();
                if (codes.isEmpty()) {
                    player.method_7353(class_2561.method_43470("MineGit randomizer has no saved codes."), true);
                } else {
                    // Cleared so the fetched blueprint receives a move_here on the next tick with
                    // a block hit.
                    lastFollowAnchor = null;
                    MineGitScreenUtil.runCommand("minegit fetch " + codes.get(ThreadLocalRandom.current().nextInt(codes.size())));
                }
                return class_1269.field_5812;
            }
            if (MineGitItems.isUndo(player.method_6047()) || MineGitItems.isRedo(player.method_6047())) {
                // One branch serves both items, and the command follows whichever item is held.
                MineGitScreenUtil.runCommand(MineGitItems.isRedo(player.method_6047()) ? "minegit redo" : "minegit undo");
                return class_1269.field_5812;
            }
            if (MineGitItems.isProjectBook(player.method_6047())) {
                String repoId = MineGitItems.projectBookRepoId(player.method_6047());
                // A blank repo id still returns field_5812 but opens no screen.
                if (!repoId.isBlank()) {
                    client.method_1507(new ProjectVersionsScreen(repoId));
                }
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });

        // Follow runs first, so an anchor cleared by the mode or offset handlers is resent on the
        // next tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SELECTION_MANAGER.tick(client);
            BLUEPRINT_STATE.tick(client);
            handlePlacementFollow(client);
            handleRotateCycling(client);
            handlePlacementModeCycling(client);
            handlePreviewFollowToggle(client);
            handleResizeAndOffsetKeys(client);
            handleUndoRedoCycling(client);
            handleToolsVisualizer(client);
        });
    }

    /**
     * Cycles the rotate mode while the rotate tool is held, either on the first tick of an attack
     * press that hits nothing or whenever the custom binding reports a press, which skips both the
     * miss and the edge checks.
     */
    private static void handleRotateCycling(class_310 client) {
        if (client.field_1724 == null || client.field_1755 != null) {
            rotateAttackPressed = false;
            return;
        }

        boolean pressing = client.field_1690.field_1886.method_1434();
        boolean holdingRotate = MineGitItems.isRotate(client.field_1724.method_6047());
        // A miss means field_1765 is null or its type is field_1333.
        boolean miss = client.field_1765 == null || client.field_1765.method_17783() == class_239.class_240.field_1333;
        boolean customKeyPressed = MineGitKeybindings.CYCLE_ROTATE_MODE.method_1436();
        if (holdingRotate && ((miss && pressing && !rotateAttackPressed) || customKeyPressed)) {
            ClientToolState.RotateMode mode = ClientToolState.cycleRotateMode();
            client.field_1724.method_7353(class_2561.method_43470(mode.label()), true);
        }
        // Stored every tick, so an attack held for 20 ticks cycles only once.
        rotateAttackPressed = pressing;
    }

    private static void handlePlacementModeCycling(class_310 client) {
        if (client.field_1724 == null || client.field_1755 != null) {
            placementAttackPressed = false;
            return;
        }

        boolean pressing = client.field_1690.field_1886.method_1434();
        boolean holdingPlacementTool = BLUEPRINT_STATE.loaded()
            && (MineGitItems.isLoader(client.field_1724.method_6047())
            || MineGitItems.isRandomizer(client.field_1724.method_6047()));
        boolean miss = client.field_1765 == null || client.field_1765.method_17783() == class_239.class_240.field_1333;
        boolean customKeyPressed = MineGitKeybindings.TOGGLE_PLACEMENT_ANCHOR.method_1436();
        if (holdingPlacementTool && ((miss && pressing && !placementAttackPressed) || customKeyPressed)) {
            // The mode alternates between its two values; clearing lastFollowAnchor makes the new
            // anchor get sent even if the crosshair block has not changed.
            placementAnchorMode = placementAnchorMode == PlacementAnchorMode.FIRST_POINT
                ? PlacementAnchorMode.CENTER
                : PlacementAnchorMode.FIRST_POINT;
            lastFollowAnchor = null;
            client.field_1724.method_7353(class_2561.method_43470(placementAnchorMode.label()), true);
        }
        placementAttackPressed = pressing;
    }

    private static void handleUndoRedoCycling(class_310 client) {
        if (client.field_1724 == null || client.field_1755 != null) {
            undoAttackPressed = false;
            return;
        }

        boolean pressing = client.field_1690.field_1886.method_1434();
        boolean holdingUndo = MineGitItems.isUndo(client.field_1724.method_6047()) || MineGitItems.isRedo(client.field_1724.method_6047());
        boolean miss = client.field_1765 == null || client.field_1765.method_17783() == class_239.class_240.field_1333;
        boolean customKeyPressed = MineGitKeybindings.TOGGLE_UNDO_REDO.method_1436();
        if (holdingUndo && ((miss && pressing && !undoAttackPressed) || customKeyPressed)) {
            // Sends the opposite of the held item: holding undo sends "set_undo_name true" and
            // shows "Redo".
            boolean redo = !MineGitItems.isRedo(client.field_1724.method_6047());
            MineGitScreenUtil.runCommand("minegit set_undo_name " + redo);
            client.field_1724.method_7353(class_2561.method_43470(redo ? "Redo" : "Undo"), true);
        }
        undoAttackPressed = pressing;
    }

    /**
     * Moves the loaded blueprint to follow the crosshair while a placement tool is held, sending
     * move_here only when the computed anchor changes. When following is switched off, the method
     * returns without clearing lastFollowAnchor.
     */
    private static void handlePlacementFollow(class_310 client) {
        if (client.field_1724 == null || client.field_1755 != null || !BLUEPRINT_STATE.loaded()) {
            lastFollowAnchor = null;
            return;
        }
        if (!previewFollowEnabled) {
            return;
        }
        boolean holdingPlacementTool = MineGitItems.isLoader(client.field_1724.method_6047())
            || MineGitItems.isRandomizer(client.field_1724.method_6047());
        if (!holdingPlacementTool) {
            lastFollowAnchor = null;
            return;
        }
        // A ray reaching up to 150 blocks; hits that are not block hits leave every value
        // unchanged.
        class_239 hit = client.field_1724.method_5745(150.0D, 1.0F, false);
        if (!(hit instanceof class_3965 blockHit)) {
            return;
        }

        class_2338 anchor = computeFollowAnchor(blockHit.method_17777().method_10084());
        if (anchor.equals(lastFollowAnchor)) {
            return;
        }
        lastFollowAnchor = anchor;
        // The local preview is moved at once, in step with the command sent to the server.
        BLUEPRINT_STATE.setAnchor(anchor);
        MineGitScreenUtil.runCommand("minegit move_here " + anchor.method_10263() + " " + anchor.method_10264() + " " + anchor.method_10260());
    }

    private static void handlePreviewFollowToggle(class_310 client) {
        if (client.field_1724 == null || client.field_1755 != null || !BLUEPRINT_STATE.loaded()) {
            return;
        }
        boolean holdingPlacementTool = MineGitItems.isLoader(client.field_1724.method_6047())
            || MineGitItems.isRandomizer(client.field_1724.method_6047());
        if (!holdingPlacementTool) {
            return;
        }

        // Only flips the switch; handlePlacementFollow reads it on the next tick.
        if (MineGitKeybindings.TOGGLE_PREVIEW_FOLLOW.method_1436()) {
            previewFollowEnabled = !previewFollowEnabled;
            client.field_1724.method_7353(class_2561.method_43470(previewFollowEnabled ? "Preview Follow: On" : "Preview Follow: Off"), true);
        }
    }

    /**
     * FIRST_POINT, or a missing archive, uses the position plus the offset. CENTER moves back by
     * half of each horizontal size: a selection from x 10 to 14 has sizeX 5, and 5 / 2 = 2 gives a
     * shift of -2. Integer division shifts even sizes by exactly half.
     */
    private static class_2338 computeFollowAnchor(class_2338 blockTop) {
        if (placementAnchorMode == PlacementAnchorMode.FIRST_POINT || BLUEPRINT_STATE.archive() == null) {
            return blockTop.method_10081(previewOffset);
        }

        int sizeX = BLUEPRINT_STATE.archive().selection().max().method_10263() - BLUEPRINT_STATE.archive().selection().min().method_10263() + 1;
        int sizeZ = BLUEPRINT_STATE.archive().selection().max().method_10260() - BLUEPRINT_STATE.archive().selection().min().method_10260() + 1;
        return blockTop.method_10069(-(sizeX / 2), 0, -(sizeZ / 2)).method_10081(previewOffset);
    }

    private static void handleResizeAndOffsetKeys(class_310 client) {
        if (client.field_1724 == null || client.field_1755 != null) {
            resizePressed = false;
            offsetPressed = false;
            return;
        }

        boolean holdingPlacementTool = BLUEPRINT_STATE.loaded()
            && (MineGitItems.isLoader(client.field_1724.method_6047())
            || MineGitItems.isRandomizer(client.field_1724.method_6047()));
        if (!holdingPlacementTool) {
            resizePressed = false;
            offsetPressed = false;
            return;
        }

        boolean resizeUp = MineGitKeybindings.PREVIEW_SIZE_UP.method_1436();
        boolean resizeDown = MineGitKeybindings.PREVIEW_SIZE_DOWN.method_1436();
        boolean offsetUp = MineGitKeybindings.OFFSET_UP.method_1436();
        boolean offsetDown = MineGitKeybindings.OFFSET_DOWN.method_1436();
        // Sends the scale once per press; if both keys are held, up wins and 110 is sent.
        if ((resizeUp || resizeDown) && !resizePressed) {
            int percent = resizeUp ? 110 : 90;
            MineGitScreenUtil.runCommand("minegit scale " + percent);
            client.field_1724.method_7353(class_2561.method_43470("Build Scale " + percent + "%"), true);
        }
        if ((offsetUp || offsetDown) && !offsetPressed) {
            // One step along the direction from method_5735, added for up and subtracted for down;
            // up wins if both are held.
            class_2338 direction = class_2338.field_10980.method_10093(client.field_1724.method_5735());
            previewOffset = offsetUp ? previewOffset.method_10081(direction) : previewOffset.method_10059(direction);
            lastFollowAnchor = null;
            client.field_1724.method_7353(class_2561.method_43470("Offset " + previewOffset.method_10263() + ", " + previewOffset.method_10264() + ", " + previewOffset.method_10260()), true);
        }
        // Saved after both checks, so holding a key does not repeat its action.
        resizePressed = resizeUp || resizeDown;
        offsetPressed = offsetUp || offsetDown;
    }

    /**
     * Sends "visualizer enable" or "visualizer disable" only when the item from method_6079 starts
     * or stops being the visualizer. When field_1724 is null, the flag resets without sending
     * disable.
     */
    private static void handleToolsVisualizer(class_310 client) {
        if (client.field_1724 == null) {
            visualizerActive = false;
            return;
        }
        boolean offhandVisualizer = MineGitItems.isToolsVisualizer(client.field_1724.method_6079());
        if (offhandVisualizer && !visualizerActive) {
            visualizerActive = true;
            MineGitScreenUtil.runCommand("minegit visualizer enable");
        } else if (!offhandVisualizer && visualizerActive) {
            visualizerActive = false;
            MineGitScreenUtil.runCommand("minegit visualizer disable");
        }
    }

    /**
     * Reports the current mode and acts on it without advancing it: ROTATE_45 sends "minegit
     * rotate 45".
     */
    private static void applyRotateMode(class_1657 player) {
        ClientToolState.RotateMode mode = ClientToolState.rotateMode();
        player.method_7353(class_2561.method_43470(mode.label()), true);
        MineGitScreenUtil.runCommand(mode.flip() ? "minegit flip" : "minegit rotate " + mode.degrees());
    }

    @Environment(EnvType.CLIENT)
    private enum PlacementAnchorMode {
        FIRST_POINT("Anchor: First Point"),
        CENTER("Anchor: Center");

        private final String label;

        PlacementAnchorMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
