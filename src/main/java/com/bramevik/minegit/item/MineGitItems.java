/*
 * Builds and recognizes the mod's tool items and project books. Each tool pairs an item id from
 * MineGitMod.config() with a fixed display name. resolveItem maps the id to an item, or to a
 * hard-coded fallback. createConfigured makes stacks from that pair, and matches accepts a stack
 * only when both its item and its name agree. Project books are told apart by a repository id kept
 * in custom data, not by their name.
 */
package com.bramevik.minegit.item;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.config.MineGitConfig;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class MineGitItems {
    /**
     * Display names double as identity: matches compares the stack's name string with these
     * exactly, so changing one stops older stacks from being recognized.
     */
    public static final String SAVER_NAME = "Saver";
    public static final String LOADER_NAME = "Loader";
    public static final String CONFIG_NAME = "Configs";
    public static final String REPOSITORY_NAME = "Repository";
    public static final String ROTATE_NAME = "Rotate";
    public static final String RANDOMIZER_NAME = "Randomizer";
    public static final String UNDO_NAME = "Undo";
    public static final String REDO_NAME = "Redo";
    public static final String TOOLS_VISUALIZER_NAME = "Tools Visualizer";
    private static final String REPOSITORY_BOOK_PREFIX = "Project: ";
    /**
     * Custom-data key written by createProjectBook and read back by isProjectBook and
     * projectBookRepoId.
     */
    private static final String REPO_ID_KEY = "minegit_repo_id";

    private MineGitItems() {
    }

    public static boolean isSaver(class_1799 stack) {
        return matches(stack, MineGitMod.config().saverItemId(), SAVER_NAME, class_1802.field_49821);
    }

    public static boolean isLoader(class_1799 stack) {
        return matches(stack, MineGitMod.config().loaderItemId(), LOADER_NAME, class_1802.field_8894);
    }

    public static boolean isConfig(class_1799 stack) {
        return matches(stack, MineGitMod.config().configItemId(), CONFIG_NAME, class_1802.field_8137);
    }

    public static boolean isRepository(class_1799 stack) {
        return matches(stack, MineGitMod.config().repositoryItemId(), REPOSITORY_NAME, class_1802.field_8529);
    }

    public static boolean isRotate(class_1799 stack) {
        return matches(stack, MineGitMod.config().rotateItemId(), ROTATE_NAME, class_1802.field_8600);
    }

    public static boolean isRandomizer(class_1799 stack) {
        return matches(stack, MineGitMod.config().randomizerItemId(), RANDOMIZER_NAME, class_1802.field_27023);
    }

    public static boolean isUndo(class_1799 stack) {
        return matches(stack, MineGitMod.config().undoItemId(), UNDO_NAME, class_1802.field_8077);
    }

    /**
     * Redo uses Undo's configured id and fallback, so both tools resolve to the same item and
     * differ only by display name.
     */
    public static boolean isRedo(class_1799 stack) {
        return matches(stack, MineGitMod.config().undoItemId(), REDO_NAME, class_1802.field_8077);
    }

    /**
     * Uses a fixed id rather than a config entry; the fallback is used only if that id fails to
     * resolve.
     */
    public static boolean isToolsVisualizer(class_1799 stack) {
        return matches(stack, "minecraft:spyglass", TOOLS_VISUALIZER_NAME, class_1802.field_27070);
    }

    public static class_1799 createSaver() {
        return createConfigured(MineGitMod.config().saverItemId(), SAVER_NAME, class_1802.field_49821);
    }

    public static class_1799 createLoader() {
        return createConfigured(MineGitMod.config().loaderItemId(), LOADER_NAME, class_1802.field_8894);
    }

    public static class_1799 createConfig() {
        return createConfigured(MineGitMod.config().configItemId(), CONFIG_NAME, class_1802.field_8137);
    }

    public static class_1799 createRepository() {
        return createConfigured(MineGitMod.config().repositoryItemId(), REPOSITORY_NAME, class_1802.field_8529);
    }

    public static class_1799 createRotate() {
        return createConfigured(MineGitMod.config().rotateItemId(), ROTATE_NAME, class_1802.field_8600);
    }

    public static class_1799 createRandomizer() {
        return createConfigured(MineGitMod.config().randomizerItemId(), RANDOMIZER_NAME, class_1802.field_27023);
    }

    public static class_1799 createUndo() {
        return createConfigured(MineGitMod.config().undoItemId(), UNDO_NAME, class_1802.field_8077);
    }

    public static class_1799 createRedo() {
        return createConfigured(MineGitMod.config().undoItemId(), REDO_NAME, class_1802.field_8077);
    }

    public static class_1799 createToolsVisualizer() {
        return createConfigured("minecraft:spyglass", TOOLS_VISUALIZER_NAME, class_1802.field_27070);
    }

    /**
     * The name only gets the prefix: projectName "Castle" gives "Project: Castle". repoId goes
     * into a fresh compound stored as custom data, which is all isProjectBook inspects.
     */
    public static class_1799 createProjectBook(String repoId, String projectName) {
        class_1799 stack = new class_1799(class_1802.field_8360);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(REPOSITORY_BOOK_PREFIX + projectName));
        class_2487 nbt = new class_2487();
        nbt.method_10582(REPO_ID_KEY, repoId);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return stack;
    }

    /**
     * The name is not checked, so a renamed book still qualifies as long as its item and repo-id
     * key are intact.
     */
    public static boolean isProjectBook(class_1799 stack) {
        if (!stack.method_31574(class_1802.field_8360)) {
            return false;
        }
        class_9279 customData = stack.method_58694(class_9334.field_49628);
        return customData != null && customData.method_57461().method_10545(REPO_ID_KEY);
    }

    /**
     * Returns "" when there is no custom data or the key holds no string value; the item type is
     * not checked here.
     */
    public static String projectBookRepoId(class_1799 stack) {
        class_9279 customData = stack.method_58694(class_9334.field_49628);
        if (customData == null) {
            return "";
        }
        return customData.method_57461().method_10558(REPO_ID_KEY).orElse("");
    }

    /**
     * Adds the tools in a fixed order; Redo is not among them.
     */
    public static void giveDefaultTools(class_3222 player) {
        player.method_7270(createSaver());
        player.method_7270(createLoader());
        player.method_7270(createConfig());
        player.method_7270(createRepository());
        player.method_7270(createRotate());
        player.method_7270(createRandomizer());
        player.method_7270(createUndo());
        player.method_7270(createToolsVisualizer());
    }

    // Falls back when the id is malformed or not registered.
    public static class_1792 resolveItem(String id, class_1792 fallback) {
        try {
            class_2960 identifier = class_2960.method_60654(id);
            // Checking registration before the lookup makes a well-formed but unregistered id,
            // such as a typo in config, also yield the fallback.
            return class_7923.field_41178.method_10250(identifier) ? class_7923.field_41178.method_63535(identifier) : fallback;
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * The item is resolved once, at creation. matches resolves the id again on each call, so
     * stacks made before a config id change may stop matching afterwards.
     */
    public static class_1799 createConfigured(String itemId, String name, class_1792 fallback) {
        class_1799 stack = new class_1799(resolveItem(itemId, fallback));
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        return stack;
    }

    /**
     * Example: a stack of the resolved item named "Loader" matches the Loader tool. The same item
     * with another name does not, and neither does another item named "Loader".
     */
    public static boolean matches(class_1799 stack, String itemId, String name, class_1792 fallback) {
        return stack.method_31574(resolveItem(itemId, fallback)) && name.equals(stack.method_7964().getString());
    }

    /**
     * Only delegates to config.withDefaults(); nothing item-specific is added.
     */
    public static MineGitConfig withItemDefaults(MineGitConfig config) {
        return config.withDefaults();
    }
}
