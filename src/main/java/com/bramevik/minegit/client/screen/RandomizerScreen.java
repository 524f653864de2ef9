/*
 * Edits the randomizer's list of build codes, keeping the typed text in draftCodes so it can be
 * rebuilt into widgets. rebuild recreates one text field per draft code, with a minimum of two,
 * then a row of action buttons and one button per combination from ClientToolState. Each action
 * that changes the number of rows or loads other codes first rewrites draftCodes and then calls
 * rebuild, because the fields are recreated from draftCodes alone. Save stores the non-blank codes
 * locally, sends them as a command and closes; Save Combination stores them and stays open.
 */
package com.bramevik.minegit.client.screen;

import com.bramevik.minegit.client.ClientToolState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class RandomizerScreen extends class_437 {

    /**
     * Holds the text fields of the latest rebuild in row order; rebuild clears and refills it, so
     * field indexes match draftCodes indexes.
     */
    private final List<class_342> fields = new ArrayList<>();
    /**
     * Carries field contents across rebuilds; it is seeded from ClientToolState only while it is
     * empty.
     */
    private final List<String> draftCodes = new ArrayList<>();

    public RandomizerScreen() {
        super(class_2561.method_43470("MineGit Randomizer"));
    }

    @Override
    protected void method_25426() {
        // Seeding only when empty keeps drafts this screen already holds if method_25426 runs
        // again.
        if (this.draftCodes.isEmpty()) {
            this.draftCodes.addAll(ClientToolState.randomizerCodes());
        }
        rebuild();
    }

    private void rebuild() {
        this.method_37067();
        this.fields.clear();
        int left = this.field_22789 / 2 - 110;
        int top = this.field_22790 / 2 - 80;
        // Always show at least two code fields
        for (int index = 0; index < Math.max(2, this.draftCodes.size()); index++) {
            // Rows beyond the drafts get an empty string, so with no stored codes two empty fields
            // appear.
            String value = index < this.draftCodes.size() ? this.draftCodes.get(index) : "";
            this.fields.add(addField(left, top + index * 24, value, index + 1));
        }
        // The button row sits 4 pixels below the last field; with two fields and top at 100, rowY
        // is 100 + 48 + 4 = 152.
        int rowY = top + this.fields.size() * 24 + 4;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), button -> addCodeField())
                .method_46434(left, rowY, 32, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> save())
                .method_46434(left + 38, rowY, 56, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save Combination"), button -> saveCombination())
                .method_46434(left + 100, rowY, 120, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(left + 226, rowY, 80, 20)
                .method_46431());
        // Combination buttons form a second column that starts at top, so their positions do not
        // depend on how many code fields exist.
        int comboLeft = left + 236;
        List<ClientToolState.RandomizerCombination> combinations = ClientToolState.randomizerCombinations();
        for (int index = 0; index < combinations.size(); index++) {
            // A separate final copy is needed because the lambda cannot capture the changing loop
            // variable.
            final int comboIndex = index;
            ClientToolState.RandomizerCombination combination = combinations.get(index);
            this.method_37063(class_4185.method_46430(class_2561.method_43470(combination.name()), button -> applyCombination(comboIndex))
                    .method_46434(comboLeft, top + index * 24, 140, 20)
                    .method_46431());
        }
    }

    private class_342 addField(int x, int y, String value, int number) {
        // The number is 1-based and appears in both the label and the placeholder.
        class_342 field = new class_342(this.field_22793, x, y, 220, 20, class_2561.method_43470("Code " + number));
        field.method_1852(value);
        field.method_47404(class_2561.method_43470("Build code " + number));
        this.method_37063(field);
        return field;
    }

    private void addCodeField() {
        // Current text, blanks included, is copied out before the empty entry is added, so typed
        // values survive the rebuild.
        this.draftCodes.clear();
        this.draftCodes.addAll(this.fields.stream().map(class_342::method_1882).toList());
        this.draftCodes.add("");
        rebuild();
    }

    private void save() {
        // Values are trimmed and blank ones dropped, keeping the order of the remaining fields;
        // all-empty fields give an empty list.
        List<String> codes = this.fields.stream().map(class_342::method_1882).map(String::trim).filter(value -> !value.isBlank()).toList();
        ClientToolState.setRandomizerCodes(codes);
        // Local state is updated before the command goes out, and the codes are joined with
        // encodeLines into one argument.
        MineGitScreenUtil.runCommand("minegit randomizer set " + MineGitScreenUtil.encodeLines(codes));
        method_25419();
    }

    private void saveCombination() {
        List<String> codes = this.fields.stream().map(class_342::method_1882).map(String::trim).filter(value -> !value.isBlank()).toList();
        ClientToolState.setRandomizerCodes(codes);
        // saveCurrentCombination takes no codes, so the cleaned codes must be stored in
        // ClientToolState before it is called.
        ClientToolState.saveCurrentCombination();
        this.draftCodes.clear();
        // Replacing the drafts with the cleaned list collapses blank rows, and the rebuild also
        // adds a button for the new combination.
        this.draftCodes.addAll(codes);
        rebuild();
    }

    private void applyCombination(int index) {
        ClientToolState.applyCombination(index);
        this.draftCodes.clear();
        // The shown codes are reread from ClientToolState after applyCombination instead of being
        // taken from the combination record.
        this.draftCodes.addAll(ClientToolState.randomizerCodes());
        rebuild();
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(null);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0101010);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, this.field_22790 / 2 - 100, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
