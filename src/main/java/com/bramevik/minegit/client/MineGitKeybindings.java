/*
 * Declares the mod's key bindings as public static fields read by MineGitClient's tick handlers.
 * Each is built by register() with a translation key, a default GLFW key and the shared "minegit"
 * controls category, and handed to Fabric's KeyBindingHelper.
 */
package com.bramevik.minegit.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * The bindings register while this class initialises. A default of GLFW_KEY_UNKNOWN leaves the key
 * unbound until the player assigns one.
 */
@Environment(EnvType.CLIENT)
public final class MineGitKeybindings {
    /**
     * Must stay above the bindings, because static fields initialise top to bottom and register()
     * would otherwise receive a null category.
     */
    private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("minegit", "controls"));
    public static final class_304 CYCLE_ROTATE_MODE = register("key.minegit.cycle_rotate_mode", GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOGGLE_PLACEMENT_ANCHOR = register("key.minegit.toggle_anchor_mode", GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOGGLE_UNDO_REDO = register("key.minegit.toggle_undo_redo", GLFW.GLFW_KEY_UNKNOWN);
    public static final class_304 TOGGLE_PREVIEW_FOLLOW = register("key.minegit.toggle_preview_follow", GLFW.GLFW_KEY_P);
    public static final class_304 PREVIEW_SIZE_UP = register("key.minegit.preview_size_up", GLFW.GLFW_KEY_UP);
    public static final class_304 PREVIEW_SIZE_DOWN = register("key.minegit.preview_size_down", GLFW.GLFW_KEY_DOWN);
    public static final class_304 OFFSET_UP = register("key.minegit.offset_up", GLFW.GLFW_KEY_PAGE_UP);
    public static final class_304 OFFSET_DOWN = register("key.minegit.offset_down", GLFW.GLFW_KEY_PAGE_DOWN);

    private MineGitKeybindings() {
    }

    /**
     * Deliberately empty; calling it only forces the static initialisers above to run.
     */
    public static void registerAll() {
    }

    /**
     * Every binding uses the same class_3675.class_307.field_1668 key type; only the translation
     * key and the default key differ.
     */
    private static class_304 register(String translationKey, int defaultKey) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
            translationKey,
            class_3675.class_307.field_1668,
            defaultKey,
            CATEGORY
        ));
    }
}
