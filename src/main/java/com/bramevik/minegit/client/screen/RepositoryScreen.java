/*
 * Shows every repository from ClientRepositoryState as a scrollable column of buttons and passes
 * the picked entry to a SelectionHandler. Under the title "Repository", a pick instead sends a
 * project_book command and opens ProjectVersionsScreen. Buttons are created at 0,0 in method_25426
 * and positioned by layoutWidgets, which method_25401 calls again after changing scrollOffset.
 * Only rows inside the list band stay visible and clickable, while Close stays fixed near the
 * bottom.
 */
package com.bramevik.minegit.client.screen;

import com.bramevik.minegit.client.ClientRepositoryState;
import com.bramevik.minegit.model.RepositoryEntry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class RepositoryScreen extends class_437 {

    /**
     * Kept as plain text because pick compares it to choose its branch and rendering draws it.
     */
    private final String titleText;
    private final SelectionHandler selectionHandler;
    /**
     * Same order as the repository list; a button's index sets its y position in layoutWidgets.
     */
    private final List<class_4185> repositoryButtons = new ArrayList<>();
    private class_4185 closeButton;
    /**
     * Pixels by which the list is shifted up, held between 0 and the maximum computed in
     * method_25401.
     */
    private int scrollOffset;

    public RepositoryScreen(String titleText, SelectionHandler selectionHandler) {
        super(class_2561.method_43470(titleText));
        this.titleText = titleText;
        this.selectionHandler = selectionHandler;
    }

    @Override
    protected void method_25426() {
        List<RepositoryEntry> repositories = ClientRepositoryState.repositories();
        // Cleared so the list holds only the buttons created in this call.
        this.repositoryButtons.clear();
        for (RepositoryEntry entry : repositories) {
            this.repositoryButtons.add(this.method_37063(class_4185.method_46430(class_2561.method_43470(entry.projectName()), button -> pick(entry))
                    .method_46434(0, 0, 220, 20)
                    .method_46431()));
        }
        // Kept apart from the list buttons so layoutWidgets can pin it to the bottom instead of
        // scrolling it.
        this.closeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
                .method_46434(0, 0, 220, 20)
                .method_46431());
        layoutWidgets();
    }

    private void pick(RepositoryEntry entry) {
        // The plain "Repository" browser opens the version list instead of notifying the handler
        if (this.field_22787 != null && this.field_22787.field_1724 != null && "Repository".equals(titleText)) {
            // The command is sent before the screen switches, and the handler is not called in
            // this branch.
            MineGitScreenUtil.runCommand("minegit project_book " + entry.repoId());
            this.field_22787.method_1507(new ProjectVersionsScreen(entry.repoId()));
            return;
        }
        selectionHandler.select(entry);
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
        context.method_27534(this.field_22793, class_2561.method_43470(titleText), this.field_22789 / 2, 12, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Content height is rows × 24, and the visible band is the height minus 88; with 20
        // repositories on a 300-pixel screen the maximum is 480 − 212 = 268, and a short list
        // gives 0.
        int maxOffset = Math.max(0, (this.repositoryButtons.size() * 24) - (this.field_22790 - 88));
        // Each unit of wheel movement shifts 20 pixels; a positive amount lowers the offset toward
        // the top of the list, and the result is clamped to the valid range.
        this.scrollOffset = Math.max(0, Math.min(maxOffset, this.scrollOffset - (int) (verticalAmount * 20)));
        layoutWidgets();
        // Always returns true, so the scroll counts as handled even when the offset does not
        // change.
        return true;
    }

    private void layoutWidgets() {
        int left = this.field_22789 / 2 - 110;
        // The first row starts at 36 and moves up by the scroll offset, so at offset 48 the third
        // row sits at 36.
        int baseTop = 36 - this.scrollOffset;
        for (int index = 0; index < this.repositoryButtons.size(); index++) {
            class_4185 button = this.repositoryButtons.get(index);
            int y = baseTop + index * 24;
            button.method_48229(left, y);
            // Hide and disable buttons scrolled outside the list area
            button.field_22764 = y >= 28 && y <= this.field_22790 - 56;
            button.field_22763 = button.field_22764;
        }
        if (this.closeButton != null) {
            this.closeButton.method_48229(left, this.field_22790 - 30);
        }
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface SelectionHandler {
        /**
         * Receives the chosen entry; SaveBuildScreen passes its runSave method here.
         */
        void select(RepositoryEntry entry);
    }
}
