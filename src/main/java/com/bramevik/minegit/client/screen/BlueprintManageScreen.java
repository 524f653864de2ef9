/*
 * Offers three stacked 200-wide buttons, and each one sends a single "minegit" command through
 * MineGitScreenUtil.runCommand and then closes the screen. Unload sends "minegit unload". Move
 * Here sends "minegit move_here" with the x, y and z of method_24515 on field_1724. Load first
 * clears MineGitClient.blueprintState() and then sends "minegit place". Closing sets a null screen
 * instead of returning to a parent.
 */
package com.bramevik.minegit.client.screen;

import com.bramevik.minegit.client.MineGitClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class BlueprintManageScreen extends class_437 {
	public BlueprintManageScreen() {
		super(class_2561.method_43470("MineGit Blueprint"));
	}

	@Override
	protected void method_25426() {
		// Subtracting 100 from half of field_22789 centres each 200-wide button, and the rows sit
		// at y, y + 26 and y + 52.
		int x = this.field_22789 / 2 - 100;
		int y = this.field_22790 / 2 - 35;
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Unload"), button -> {
			MineGitScreenUtil.runCommand("minegit unload");
			method_25419();
		}).method_46434(x, y, 200, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Move Here"), button -> {
			// With no field_22787 or no field_1724 there is no position to send, so the command is
			// skipped but the screen still closes.
			if (this.field_22787 != null && this.field_22787.field_1724 != null) {
				class_2338 pos = this.field_22787.field_1724.method_24515();
				// The coordinates are appended as plain integers separated by spaces.
				MineGitScreenUtil.runCommand("minegit move_here " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260());
			}
			method_25419();
		}).method_46434(x, y + 26, 200, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Load"), button -> {
			// The blueprint state is cleared before the place command is sent, not after.
			MineGitClient.blueprintState().clear();
			MineGitScreenUtil.runCommand("minegit place");
			method_25419();
		}).method_46434(x, y + 52, 200, 20).method_46431());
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
		context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, this.field_22790 / 2 - 55, 0xFFFFFF);
		super.method_25394(context, mouseX, mouseY, delta);
	}
}
