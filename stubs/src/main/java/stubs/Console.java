// Part of the game stand-in: the player's input, one line at a time (see the README for the list).
package stubs;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3730;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class Console {
    private static final String[] FACINGS = {"south", "west", "north", "east"};

    private Console() {
    }

    /**
     * Runs one input line on the game thread; false when the game should end.
     */
    public static boolean run(Launcher game, String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (line.startsWith("/")) {
                game.client.method_1562().method_45730(line.substring(1));
                return true;
            }
            switch (words[0]) {
                case "" -> {
                }
                case "setblock" -> setBlock(game, pos(words, 1), words[4]);
                case "summon" -> summon(game, words);
                case "tp" -> teleport(game, Integer.parseInt(words[1]) + 0.5D, Integer.parseInt(words[2]), Integer.parseInt(words[3]) + 0.5D,
                        words.length > 4 ? 90.0F * java.util.List.of(FACINGS).indexOf(words[4]) : game.player.method_36454());
                case "block" -> printBlock(game, pos(words, 1));
                case "inv" -> printInventory(game);
                case "hold" -> game.player.method_31548().selectedSlot = Integer.parseInt(words[1]);
                // This swaps any given slot with the off hand, while the game's swap-hands key
                // only swaps the selected hotbar slot.
                case "offhand" -> swapOffhand(game, Integer.parseInt(words[1]));
                case "sneak" -> {
                    game.player.setSneaking(words[1].equals("on"));
                    game.clientPlayer.setSneaking(words[1].equals("on"));
                }
                case "aim" -> {
                    class_239 hit = words[1].equals("none") ? class_239.MISS : new class_3965(pos(words, 1));
                    game.client.field_1765 = hit;
                    game.clientPlayer.setCrosshairHit(hit);
                }
                case "use" -> use(game);
                case "attack" -> game.client.field_1690.field_1886.setPressed(true);
                case "key" -> KeyBindingHelper.bindings().stream().filter(binding -> binding.translationKey().equals(words[1]))
                        .findFirst().ifPresentOrElse(class_304::press, () -> Output.print("console", "Unknown key " + words[1]));
                case "preview" -> printPreview(game);
                case "screen" -> printScreen(game.client.field_1755);
                case "click" -> click(game.client.field_1755, line.trim().substring(6).trim());
                case "type" -> {
                    String[] parts = line.trim().split("\\s+", 3);
                    textField(game.client.field_1755, Integer.parseInt(words[1])).method_1852(parts.length > 2 ? parts[2] : "");
                }
                case "scroll" -> game.client.field_1755.method_25401(0.0D, 0.0D, 0.0D, Double.parseDouble(words[1]));
                case "close" -> game.client.field_1755.method_25419();
                case "wait" -> game.waitTicks = (int) Math.round(Double.parseDouble(words[1]) * 20.0D);
                case "quit" -> {
                    return false;
                }
                default -> Output.print("console", "Unknown input: " + line);
            }
        } catch (RuntimeException exception) {
            Output.print("console", "Cannot do '" + line + "': " + exception);
        }
        return true;
    }

    static void teleport(Launcher game, double x, double y, double z, float yaw) {
        game.player.method_5808(x, y, z, yaw, 0.0F);
        game.clientPlayer.method_5808(x, y, z, yaw, 0.0F);
    }

    private static class_2338 pos(String[] words, int first) {
        return new class_2338(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    /**
     * The game's /setblock: an id with an optional [name=value,...] list of properties.
     */
    private static void setBlock(Launcher game, class_2338 pos, String text) {
        // Only the block id and its [name=value,...] properties are read here, unlike the game's
        // /setblock, which also accepts a {nbt} part and a replace, keep or destroy mode.
        int bracket = text.indexOf('[');
        class_2248 block = class_7923.field_41175.method_63535(class_2960.method_60654(bracket < 0 ? text : text.substring(0, bracket)));
        class_2680 state = block.method_9564();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] parts = pair.split("=", 2);
                class_2769<?> property = block.method_9595().method_11663(parts[0]);
                Comparable<?> value = property == null ? null : property.method_11900(parts[1]).orElse(null);
                if (value == null) {
                    Output.print("game", "Unknown block property " + pair);
                    return;
                }
                state = state.method_11657(property, value);
            }
        }
        game.server.world().method_8652(pos, state, 3);
        Output.print("game", "Changed the block at " + pos + " to " + state);
    }

    private static void summon(Launcher game, String[] words) {
        class_1299<?> type = class_7923.field_41177.method_63535(class_2960.method_60654(words[1]));
        class_1297 entity = type.method_5883(game.server.world(), class_3730.field_16462);
        entity.method_5808(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0.0F, 0.0F);
        game.server.world().method_8649(entity);
        Output.print("game", "Summoned new " + type.name());
    }

    private static void printBlock(Launcher game, class_2338 pos) {
        class_2586 blockEntity = game.server.world().method_8321(pos);
        Output.print("block", game.server.world().method_8320(pos)
                + (blockEntity == null ? "" : " " + blockEntity.method_38244(game.server.world().method_30349())));
    }

    private static void printInventory(Launcher game) {
        class_1661 inventory = game.player.method_31548();
        for (int slot : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, class_1661.OFF_HAND_SLOT}) {
            class_1799 stack = inventory.method_5438(slot);
            Output.print("inv", (slot == class_1661.OFF_HAND_SLOT ? "offhand" : "slot " + slot + (slot == inventory.selectedSlot ? "*" : ""))
                    + ": " + (stack.isEmpty() ? "empty" : class_7923.field_41178.method_10221(stack.item()) + " \"" + stack.method_7964().getString() + "\""));
        }
    }

    private static void swapOffhand(Launcher game, int slot) {
        class_1661 inventory = game.player.method_31548();
        class_1799 held = inventory.method_5438(slot);
        inventory.method_5447(slot, inventory.method_5438(class_1661.OFF_HAND_SLOT));
        inventory.method_5447(class_1661.OFF_HAND_SLOT, held);
    }

    /**
     * A right click: the block callback when aiming at a block, then the item callback if that
     * passed. The first listener that does not pass decides.
     */
    private static void use(Launcher game) {
        // Only the Fabric listeners run, and only for the main hand. Unlike the game's right
        // click, nothing of the block's or item's own use follows when every listener passes, and
        // the off hand is never tried.
        if (game.client.field_1765 instanceof class_3965 blockHit) {
            for (UseBlockCallback callback : UseBlockCallback.EVENT.listeners()) {
                if (callback.interact(game.clientPlayer, game.client.field_1687, class_1268.field_5808, blockHit) != class_1269.field_5811) {
                    return;
                }
            }
        }
        for (UseItemCallback callback : UseItemCallback.EVENT.listeners()) {
            if (callback.interact(game.clientPlayer, game.client.field_1687, class_1268.field_5808) != class_1269.field_5811) {
                return;
            }
        }
    }

    private static void printPreview(Launcher game) {
        var entities = game.client.field_1687.entities();
        Output.print("preview", entities.size() + " entities, particles " + game.client.field_1687.takeParticles());
        entities.forEach(entity -> Output.print("preview", entity.toString()));
    }

    private static void printScreen(class_437 screen) {
        if (screen == null) {
            Output.print("screen", "none");
            return;
        }
        screen.method_25394(new class_332(text -> Output.print("screen", text)), 0, 0, 0.0F);
        int field = 0;
        for (class_339 widget : screen.children()) {
            if (widget instanceof class_342 text) {
                Output.print("widget", "field " + ++field + ": \"" + text.method_1882() + "\" placeholder \""
                        + (text.placeholder() == null ? "" : text.placeholder().getString()) + "\"");
            } else if (widget instanceof class_4286 checkbox) {
                Output.print("widget", "checkbox \"" + widget.message().getString() + "\" checked=" + checkbox.method_20372());
            } else {
                Output.print("widget", "button \"" + widget.message().getString() + "\" visible=" + widget.field_22764 + " active=" + widget.field_22763);
            }
        }
    }

    private static void click(class_437 screen, String label) {
        for (class_339 widget : screen.children()) {
            // Widgets are picked by their exact label, not by mouse position as in the game.
            if (widget.field_22764 && widget.field_22763 && widget.message().getString().equals(label)) {
                if (widget instanceof class_4185 button) {
                    button.press();
                    return;
                }
                if (widget instanceof class_4286 checkbox) {
                    checkbox.toggle();
                    return;
                }
            }
        }
        Output.print("console", "No visible, active button \"" + label + "\"");
    }

    private static class_342 textField(class_437 screen, int number) {
        return screen.children().stream().filter(class_342.class::isInstance).map(class_342.class::cast)
                .skip(number - 1L).findFirst().orElseThrow(() -> new IllegalArgumentException("No text field " + number));
    }
}
