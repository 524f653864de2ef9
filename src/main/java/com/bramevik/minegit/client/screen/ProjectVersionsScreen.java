/*
 * Lists the versions of one repository, found by id through ClientRepositoryState, as a column of
 * buttons. Picking a version sends a fetch command with that version's code and then closes the
 * screen. A Close button is always added 30 pixels above the bottom edge, whatever the number of
 * versions.
 */
package com.bramevik.minegit.client.screen;

import com.bramevik.minegit.client.ClientRepositoryState;
import com.bramevik.minegit.model.RepositoryEntry;
import com.bramevik.minegit.model.RepositoryVersion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ProjectVersionsScreen extends class_437 {

    private final String repoId;

    public ProjectVersionsScreen(String repoId) {
        super(class_2561.method_43470("Repository Versions"));
        this.repoId = repoId;
    }

    @Override
    protected void method_25426() {
        RepositoryEntry entry = ClientRepositoryState.find(repoId);
        // Subtracting half of the 220-pixel button width centres the column; on a 400-pixel-wide
        // screen left is 90.
        int left = this.field_22789 / 2 - 110;
        int y = 36;
        // An id that matches no repository leaves only the Close button.
        if (entry != null) {
            for (RepositoryVersion version : entry.versions()) {
                this.method_37063(class_4185.method_46430(class_2561.method_43470("[" + version.label() + "]"), button -> load(version))
                        .method_46434(left, y, 220, 20)
                        .method_46431());
                // Each row is a 20-pixel button plus a 4-pixel gap, so the third version starts at
                // 36 + 48 = 84.
                y += 24;
            }
        }
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
                .method_46434(left, this.field_22790 - 30, 220, 20)
                .method_46431());
    }

    private void load(RepositoryVersion version) {
        // The version code is appended to the command as it is, and the command is sent before the
        // screen closes.
        MineGitScreenUtil.runCommand("minegit fetch " + version.code());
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
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
