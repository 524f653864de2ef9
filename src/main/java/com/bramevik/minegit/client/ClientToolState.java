/*
 * Keeps the client's tool preferences (rotate mode, the working list of randomizer codes and the
 * saved code combinations) in one static ToolData, mirrored to a pretty-printed JSON file in the
 * loader's config directory. Each mutator changes DATA first and then calls save(), which rewrites
 * the whole file from memory. The getters return new list copies, so callers can change the stored
 * lists only through the setters.
 */
package com.bramevik.minegit.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ClientToolState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class initialises, so every load and save uses the same file.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("minegit-randomizer.json");
    /**
     * Loaded once, when the class initialises. A missing file, an IOException, malformed JSON or a
     * JSON null all fall back to defaults().
     */
    private static ToolData DATA = load();

    private ClientToolState() {
    }

    public static RotateMode rotateMode() {
        return DATA.rotateMode;
    }

    public static RotateMode cycleRotateMode() {
        RotateMode[] values = RotateMode.values();
        // Advances to the next constant in declaration order and wraps with the modulo: from FLIP,
        // ordinal 5 of 6, (5 + 1) % 6 = 0 gives ROTATE_1.
        DATA.rotateMode = values[(DATA.rotateMode.ordinal() + 1) % values.length];
        save();
        return DATA.rotateMode;
    }

    public static List<String> randomizerCodes() {
        return new ArrayList<>(DATA.randomizerCodes);
    }

    public static void setRandomizerCodes(List<String> codes) {
        // The list is refilled in place rather than replaced, and the two-blank fallback keeps the
        // invariant that the working list is never empty, matching defaults().
        DATA.randomizerCodes.clear();
        DATA.randomizerCodes.addAll(codes);
        if (DATA.randomizerCodes.isEmpty()) {
            DATA.randomizerCodes.add("");
            DATA.randomizerCodes.add("");
        }
        save();
    }

    public static List<RandomizerCombination> randomizerCombinations() {
        return new ArrayList<>(DATA.combinations);
    }

    public static void saveCurrentCombination() {
        // Only trimmed, non-blank codes are stored; if every entry is blank, nothing is added and
        // nothing is written.
        List<String> codes = randomizerCodes().stream().map(String::trim).filter(value -> !value.isBlank()).toList();
        if (codes.isEmpty()) {
            return;
        }
        // The name comes from the current count: with two combinations saved, the new one is
        // "Combination 3".
        String name = "Combination " + (DATA.combinations.size() + 1);
        // toList() gives an unmodifiable list, so it is copied into an ArrayList before storing.
        DATA.combinations.add(new RandomizerCombination(name, new ArrayList<>(codes)));
        save();
    }

    public static void applyCombination(int index) {
        // An out-of-range index is ignored silently.
        if (index < 0 || index >= DATA.combinations.size()) {
            return;
        }
        // Routed through setRandomizerCodes, so the combination's codes are copied into the
        // working list and the file is saved.
        setRandomizerCodes(DATA.combinations.get(index).codes());
    }

    private static ToolData load() {
        if (Files.notExists(PATH)) {
            return defaults();
        }
        try (Reader reader = Files.newBufferedReader(PATH)) {
            // Gson sets fields directly, so keys missing from the file, or an enum value that
            // matches no constant, leave fields null; withDefaults() repairs them.
            ToolData loaded = GSON.fromJson(reader, ToolData.class);
            return loaded == null ? defaults() : loaded.withDefaults();
        } catch (IOException | JsonParseException exception) {
            return defaults();
        }
    }

    private static void save() {
        try {
            // Creates the config directory first, in case it does not exist yet.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                // withDefaults() repairs DATA in place, so the written state and the in-memory
                // state stay the same.
                GSON.toJson(DATA.withDefaults(), writer);
            }
        } catch (IOException ignored) {
        }
    }

    private static ToolData defaults() {
        // Mutable lists are required, because setRandomizerCodes and saveCurrentCombination clear
        // and add to them.
        return new ToolData(RotateMode.ROTATE_90, new ArrayList<>(List.of("", "")), new ArrayList<>());
    }

    @Environment(EnvType.CLIENT)
    public enum RotateMode {
        /**
         * The label becomes the player message, and the degrees are appended to "minegit rotate";
         * FLIP's 0 is not sent, because flip() selects the flip command. Declaration order is the
         * cycling order.
         */
        ROTATE_1("Rotate 1 deg", 1),
        ROTATE_15("Rotate 15 deg", 15),
        ROTATE_45("Rotate 45 deg", 45),
        ROTATE_90("Rotate 90 deg", 90),
        ROTATE_180("Rotate 180 deg", 180),
        FLIP("Flip", 0);

        private final String label;
        private final int degrees;

        RotateMode(String label, int degrees) {
            this.label = label;
            this.degrees = degrees;
        }

        public String label() {
            return label;
        }

        public int degrees() {
            return degrees;
        }

        public boolean flip() {
            return this == FLIP;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ToolData {
        /**
         * Not final, because Gson fills these fields and withDefaults() reassigns them.
         */
        private RotateMode rotateMode;
        private List<String> randomizerCodes;
        private List<RandomizerCombination> combinations;

        private ToolData(RotateMode rotateMode, List<String> randomizerCodes, List<RandomizerCombination> combinations) {
            this.rotateMode = rotateMode == null ? RotateMode.ROTATE_90 : rotateMode;
            this.randomizerCodes = randomizerCodes == null ? new ArrayList<>() : randomizerCodes;
            this.combinations = combinations == null ? new ArrayList<>() : combinations;
        }

        private ToolData withDefaults() {
            // An empty code list is reset as well, keeping the same never-empty rule as the
            // setter.
            if (randomizerCodes == null || randomizerCodes.isEmpty()) {
                randomizerCodes = new ArrayList<>(List.of("", ""));
            }
            if (combinations == null) {
                combinations = new ArrayList<>();
            }
            if (rotateMode == null) {
                rotateMode = RotateMode.ROTATE_90;
            }
            return this;
        }
    }

    @Environment(EnvType.CLIENT)
    public record RandomizerCombination(String name, List<String> codes) {
    }
}
