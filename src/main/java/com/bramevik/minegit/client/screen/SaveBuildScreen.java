/*
 * Collects a name, image text, description and an entities flag, and sends them with the two
 * points from MineGitClient's selection manager as one minegit command. Save sends a plain save
 * command. Update Repository opens RepositoryScreen with runSave as its handler, so the chosen
 * repository's id goes into a save_repo command instead. runSave reads this instance's fields even
 * while the picker is showing, so the values typed before opening it are the ones sent. If either
 * point is missing, only a message is posted and nothing is sent.
 */
package com.bramevik.minegit.client.screen;

import com.bramevik.minegit.client.MineGitClient;
import com.bramevik.minegit.model.RepositoryEntry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SaveBuildScreen extends class_437 {

    private class_342 nameField;
    private class_342 imageField;
    private class_342 descriptionField;
    private class_4286 includeEntities;
    private class_4185 updateRepositoryButton;

    public SaveBuildScreen() {
        super(class_2561.method_43470("MineGit Save"));
    }

    @Override
    protected void method_25426() {
        // Both offsets centre the layout; on a 240-pixel-tall screen top is 45 and the last button
        // row lands at 185.
        int left = this.field_22789 / 2 - 110;
        int top = this.field_22790 / 2 - 75;

        this.nameField = new class_342(this.field_22793, left, top, 220, 20, class_2561.method_43470("Name"));
        this.nameField.method_47404(class_2561.method_43470("Build name"));
        this.method_37063(this.nameField);

        this.imageField = new class_342(this.field_22793, left, top + 28, 220, 20, class_2561.method_43470("Image"));
        this.imageField.method_47404(class_2561.method_43470("Image URL or note"));
        this.imageField.method_1880(2000);
        this.method_37063(this.imageField);

        this.descriptionField = new class_342(this.field_22793, left, top + 56, 220, 20, class_2561.method_43470("Description"));
        this.descriptionField.method_47404(class_2561.method_43470("Short description"));
        // The image URL and the description get a 2000-character limit; the name keeps the
        // default length.
        this.descriptionField.method_1880(2000);
        this.method_37063(this.descriptionField);

        // The checkbox goes below the description row, and its state becomes the first argument
        // after the command name.
        this.includeEntities = class_4286.method_54787(class_2561.method_43470("Include entities"), this.field_22793)
                .method_54789(left, top + 84)
                .method_54788();
        this.method_37063(this.includeEntities);

        // Save and Cancel split the 220-pixel width into two 105-pixel buttons with a 10-pixel
        // gap.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> save())
                .method_46434(left, top + 114, 105, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(left + 115, top + 114, 105, 20)
                .method_46431());
        this.updateRepositoryButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Update Repository"), button -> openRepositoryPicker())
                .method_46434(left, top + 140, 220, 20)
                .method_46431());
    }

    private void save() {
        // A null entry selects the plain save command rather than a repository update.
        runSave(null);
    }

    private void openRepositoryPicker() {
        if (this.field_22787 != null) {
            // When an entry is picked, runSave runs on this screen, and its method_25419 then
            // replaces whichever screen is showing with null, closing the picker too.
            this.field_22787.method_1507(new RepositoryScreen("Update Repository", this::runSave));
        }
    }

    private void runSave(RepositoryEntry repositoryEntry) {
        // Without field_22787 or its field_1724 nothing is sent and the screen stays open.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) {
            return;
        }
        // Both points are read before the check, and a missing one stops the save with the screen
        // left open.
        class_2338 first = MineGitClient.selectionManager().first();
        class_2338 second = MineGitClient.selectionManager().second();
        if (first == null || second == null) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470("MineGit needs two selected Saver points first."), false);
            return;
        }
        // A null entry saves a new build, otherwise the build is added to that repository
        String command = (repositoryEntry == null ? "minegit save " : "minegit save_repo " + repositoryEntry.repoId() + " ")
                + includeEntities.method_20372()
                + " "
                + MineGitScreenUtil.encode(nameField.method_1882().isBlank() ? "Unnamed Build" : nameField.method_1882())
                + " "
                + MineGitScreenUtil.encode(imageField.method_1882())
                + " "
                + MineGitScreenUtil.encode(descriptionField.method_1882())
                + " "
                + first.method_10263()
                + " "
                + first.method_10264()
                + " "
                + first.method_10260()
                + " "
                + second.method_10263()
                + " "
                + second.method_10264()
                + " "
                + second.method_10260();
        // The three text values pass through encode, while the flag and the six coordinates are
        // written directly, all separated by single spaces. A name of only spaces becomes "Unnamed
        // Build", and other names are sent untrimmed. With points (1, 64, 2) and (10, 70, 12), the
        // command ends in "1 64 2 10 70 12".
        MineGitScreenUtil.runCommand(command);
        // The screen closes only after a command has been sent.
        method_25419();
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
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, this.field_22790 / 2 - 95, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
