/*
 * Holds the client's copy of one blueprint and previews it at an anchor, either as display
 * entities or, when those can't be set up, only as a particle outline. Server payloads drive it
 * through apply: init replaces the archive and anchor, each layer adds blocks and spawns entities
 * for them, anchor moves the preview and respawns it, and clear removes everything. The entity
 * setters are found by reflection once when the class loads, and tick draws the outline every few
 * ticks while a blueprint is loaded.
 */
package com.bramevik.minegit.client;

import com.bramevik.minegit.config.MineGitConfig;
import com.bramevik.minegit.model.BlockSnapshot;
import com.bramevik.minegit.model.BuildArchive;
import com.bramevik.minegit.network.BlueprintPayload;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8104;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class ClientBlueprintState {
    private static final Gson GSON = new Gson();
    private static final Type BLOCK_LIST_TYPE = new TypeToken<List<BlockSnapshot>>() {}.getType();
    // Display entity setters are not public, so they are looked up by their parameter type, and
    // the shadow strength setter also by its name, as other float setters sit beside it.
    private static final Method BLOCK_STATE_SETTER = findSingleParameterMethod(
            class_8113.class_8115.class,
            class_2680.class
    );
    private static final Method TRANSFORMATION_SETTER = findSingleParameterMethod(
            class_8113.class,
            class_4590.class
    );
    private static final Method BRIGHTNESS_SETTER = findSingleParameterMethod(
            class_8113.class,
            class_8104.class
    );
    private static final Method SHADOW_STRENGTH_SETTER = findSingleParameterMethod(
            class_8113.class,
            "method_48872",
            float.class
    );
    /**
     * Entity previews need all four setters; otherwise initialize starts in border-only mode, so
     * no entities are spawned and the outline uses field_11240 instead of field_11207.
     */
    private static final boolean DISPLAY_PREVIEW_AVAILABLE = BLOCK_STATE_SETTER != null
            && TRANSFORMATION_SETTER != null
            && BRIGHTNESS_SETTER != null
            && SHADOW_STRENGTH_SETTER != null;

    private BuildArchive archive;
    private class_2338 anchor;
    private final List<class_8113.class_8115> previewEntities = new ArrayList<>();
    /**
     * Once true, no entities are spawned until clear or a new init resets it. It is set when a
     * setter was not found, or when a block state or transformation call fails.
     */
    private boolean borderOnlyPreview;
    private int borderTicker;
    /**
     * Counts entities spawned across all layers since the last rebuild or clear, checked against
     * previewLimit.
     */
    private int displayedBlocks;
    private double previewScaleMultiplier = 1.0D;

    public boolean loaded() {
        return archive != null && anchor != null;
    }

    public BuildArchive archive() {
        return archive;
    }

    public class_2338 anchor() {
        return anchor;
    }

    public void setAnchor(class_2338 nextAnchor) {
        this.anchor = nextAnchor;
        rebuildPreview(class_310.method_1551());
    }

    /**
     * Unknown actions are ignored, and a layer that arrives before init is dropped because
     * appendLayer needs an archive.
     */
    public void apply(BlueprintPayload payload) {
        switch (payload.action()) {
            case "clear" -> clear();
            case "init" -> initialize(payload);
            case "layer" -> appendLayer(payload);
            case "anchor" -> updateAnchor(payload);
            default -> {
            }
        }
    }

    /**
     * Also resets the scale multiplier to 1, so each new init starts at the configured size.
     */
    public void clear() {
        for (var entity : previewEntities) {
            entity.method_31472();
        }
        previewEntities.clear();
        this.archive = null;
        this.anchor = null;
        this.borderOnlyPreview = false;
        this.displayedBlocks = 0;
        this.previewScaleMultiplier = 1.0D;
    }

    public void setPreviewScaleMultiplier(double multiplier) {
        // For example, 10 becomes 4.0 and 0.1 becomes 0.2; the preview is then respawned at the
        // new size.
        this.previewScaleMultiplier = Math.max(0.2D, Math.min(4.0D, multiplier));
        rebuildPreview(class_310.method_1551());
    }

    public double previewScaleMultiplier() {
        return previewScaleMultiplier;
    }

    public void tick(class_310 client) {
        if (!loaded() || client.field_1687 == null) {
            return;
        }

        borderTicker++;
        // With interval 10 the outline is drawn on ticks 10, 20, 30 and so on; border-only mode
        // uses 6, because the outline is its only visual.
        int interval = borderOnlyPreview ? 6 : 10;
        if (borderTicker % interval != 0) {
            return;
        }

        renderBorderParticles(client, borderOnlyPreview);
    }

    private void updateAnchor(BlueprintPayload payload) {
        this.anchor = new class_2338(payload.anchorX(), payload.anchorY(), payload.anchorZ());
        rebuildPreview(class_310.method_1551());
    }

    /**
     * Respawns every archive block, appended layers included, and resets displayedBlocks first so
     * the limit counts from zero over the full list.
     */
    private void rebuildPreview(class_310 client) {
        for (var entity : previewEntities) {
            entity.method_31472();
        }
        previewEntities.clear();
        if (borderOnlyPreview || archive == null) {
            return;
        }
        displayedBlocks = 0;
        spawnPreviewEntitiesFor(archive.blocks(), client);
    }

    /**
     * Spawns no entities itself; they appear as layers arrive or when the anchor moves.
     */
    private void initialize(BlueprintPayload payload) {
        clear();
        this.archive = GSON.fromJson(payload.json(), BuildArchive.class);
        this.anchor = new class_2338(payload.anchorX(), payload.anchorY(), payload.anchorZ());
        this.borderOnlyPreview = !DISPLAY_PREVIEW_AVAILABLE;
    }

    private void appendLayer(BlueprintPayload payload) {
        if (archive == null) {
            return;
        }
        List<BlockSnapshot> layerBlocks = GSON.fromJson(payload.json(), BLOCK_LIST_TYPE);
        if (layerBlocks == null || layerBlocks.isEmpty()) {
            return;
        }
        // Layer blocks join the archive so a later rebuild respawns them, while only the new layer
        // is spawned now.
        archive.blocks().addAll(layerBlocks);
        if (!borderOnlyPreview) {
            spawnPreviewEntitiesFor(layerBlocks, class_310.method_1551());
        }
    }

    private void spawnPreviewEntitiesFor(List<BlockSnapshot> blocks, class_310 client) {
        if (client.field_1687 == null || anchor == null) {
            return;
        }

        MineGitConfig config = ClientConfigState.get();
        // The limit spans all layers: with previewLimit 1000 and 800 already shown, only 200 more
        // are spawned, and at or past the limit nothing is.
        int remaining = Math.max(0, config.previewLimit() - displayedBlocks);
        if (remaining <= 0) {
            return;
        }

        // Size per block is previewSize times the multiplier, e.g. 0.8 * 0.5 = 0.4; the
        // transformation below shifts by minus half of that on each axis (-0.2 here) and scales
        // uniformly by it.
        float scale = (float) (config.previewSize() * previewScaleMultiplier);
        // Light falls as transparency rises: 40 percent gives round(60 * 0.15) = 9, and 100
        // percent gives 0, which is raised to the minimum of 1.
        int light = Math.max(1, Math.round((100 - config.previewTransparencyPercent()) * 0.15f));
        for (int index = 0; index < blocks.size() && remaining > 0; index++) {
            BlockSnapshot snapshot = blocks.get(index);
            class_2248 block = class_7923.field_41175.method_63535(class_2960.method_60654(snapshot.blockId()));
            // Blocks whose default state passes method_26215 are skipped and don't count toward
            // the limit.
            if (block.method_9564().method_26215()) {
                continue;
            }

            class_8113.class_8115 entity = new class_8113.class_8115(class_1299.field_42460, client.field_1687);
            entity.method_5875(true);
            entity.method_5814(
                    anchor.method_10263() + snapshot.x() + 0.5,
                    anchor.method_10264() + snapshot.y() + 0.5,
                    anchor.method_10260() + snapshot.z() + 0.5
            );
            // If the block state or the transformation can't be set, the whole entity preview is
            // dropped and this blueprint falls back to the outline.
            if (!invoke(BLOCK_STATE_SETTER, entity, block.method_9564())) {
                borderOnlyPreview = true;
                clearPreviewEntities();
                return;
            }
            if (!invoke(
                    TRANSFORMATION_SETTER,
                    entity,
                    new class_4590(
                            new Vector3f(-scale / 2.0f, -scale / 2.0f, -scale / 2.0f),
                            new Quaternionf(),
                            new Vector3f(scale, scale, scale),
                            new Quaternionf()
                    )
            )) {
                borderOnlyPreview = true;
                clearPreviewEntities();
                return;
            }
            // Brightness and shadow results are not checked, so a failure there keeps the entity.
            // Shadow strength is 1 minus transparency over 100, e.g. 40 percent gives 0.6, floored
            // at 0.
            invoke(BRIGHTNESS_SETTER, entity, new class_8104(light, light));
            invoke(
                    SHADOW_STRENGTH_SETTER,
                    entity,
                    Math.max(0.0f, 1.0f - config.previewTransparencyPercent() / 100.0f)
            );

            client.field_1687.method_53875(entity);
            previewEntities.add(entity);
            displayedBlocks++;
            remaining--;
        }
    }

    private void clearPreviewEntities() {
        for (var entity : previewEntities) {
            entity.method_31472();
        }
        previewEntities.clear();
    }

    private void renderBorderParticles(class_310 client, boolean fallbackFire) {
        if (archive == null || anchor == null) {
            return;
        }
        // The selection supplies only the size and the anchor supplies the position. For a
        // selection from x 0 to 2, width is 3 and x runs 0 to 3, giving four points per edge and
        // reaching the far face of the last block.
        class_2338 min = archive.selection().min();
        class_2338 max = archive.selection().max();
        double width = max.method_10263() - min.method_10263() + 1;
        double height = max.method_10264() - min.method_10264() + 1;
        double depth = max.method_10260() - min.method_10260() + 1;

        for (double x = 0; x <= width; x++) {
            addBorderParticle(client, anchor.method_10263() + x, anchor.method_10264(), anchor.method_10260(), fallbackFire);
            addBorderParticle(client, anchor.method_10263() + x, anchor.method_10264(), anchor.method_10260() + depth, fallbackFire);
            addBorderParticle(client, anchor.method_10263() + x, anchor.method_10264() + height, anchor.method_10260(), fallbackFire);
            addBorderParticle(client, anchor.method_10263() + x, anchor.method_10264() + height, anchor.method_10260() + depth, fallbackFire);
        }
        for (double y = 0; y <= height; y++) {
            addBorderParticle(client, anchor.method_10263(), anchor.method_10264() + y, anchor.method_10260(), fallbackFire);
            addBorderParticle(client, anchor.method_10263(), anchor.method_10264() + y, anchor.method_10260() + depth, fallbackFire);
            addBorderParticle(client, anchor.method_10263() + width, anchor.method_10264() + y, anchor.method_10260(), fallbackFire);
            addBorderParticle(client, anchor.method_10263() + width, anchor.method_10264() + y, anchor.method_10260() + depth, fallbackFire);
        }
        for (double z = 0; z <= depth; z++) {
            addBorderParticle(client, anchor.method_10263(), anchor.method_10264(), anchor.method_10260() + z, fallbackFire);
            addBorderParticle(client, anchor.method_10263(), anchor.method_10264() + height, anchor.method_10260() + z, fallbackFire);
            addBorderParticle(client, anchor.method_10263() + width, anchor.method_10264(), anchor.method_10260() + z, fallbackFire);
            addBorderParticle(client, anchor.method_10263() + width, anchor.method_10264() + height, anchor.method_10260() + z, fallbackFire);
        }
    }

    private void addBorderParticle(class_310 client, double x, double y, double z, boolean fallbackFire) {
        client.field_1687.method_17452(
                fallbackFire ? class_2398.field_11240 : class_2398.field_11207,
                false,
                x,
                y,
                z,
                0.0,
                0.0,
                0.0
        );
    }

    private static int estimateBlocks(BuildArchive archive) {
        return (archive.selection().max().method_10263() - archive.selection().min().method_10263() + 1)
                * (archive.selection().max().method_10264() - archive.selection().min().method_10264() + 1)
                * (archive.selection().max().method_10260() - archive.selection().min().method_10260() + 1);
    }

    private static Method findSingleParameterMethod(Class<?> owner, Class<?> parameterType) {
        return findSingleParameterMethod(owner, null, parameterType);
    }

    /**
     * Only methods declared on owner itself are searched, and static ones are skipped; the first
     * with exactly one parameter of exactly parameterType is returned, and if it can't be made
     * accessible the result is null without trying later matches.
     */
    private static Method findSingleParameterMethod(Class<?> owner, String name, Class<?> parameterType) {
        for (Method method : owner.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || name != null && !name.equals(method.getName())) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || parameters[0] != parameterType) {
                continue;
            }
            try {
                method.setAccessible(true);
                return method;
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * A missing method and any exception from the call both return false, so callers handle them
     * the same way.
     */
    private static boolean invoke(Method method, Object target, Object... args) {
        if (method == null) {
            return false;
        }
        try {
            method.invoke(target, args);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
