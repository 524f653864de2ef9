/*
 * Asks for a build code in one text field. Load sends "minegit fetch <code>" through
 * MineGitScreenUtil.runCommand and closes to no screen, while Cancel closes without sending
 * anything.
 */
package com.bramevik.minegit.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class LoadBuildScreen extends class_437 {
	private class_342 codeField;

	public LoadBuildScreen() {
		super(class_2561.method_43470("MineGit Load"));
	}

	@Override
	protected void method_25426() {
		int x = this.field_22789 / 2 - 100;
		int y = this.field_22790 / 2 - 20;
		// x, half the width minus 100, centres the 200-wide field, and the two 95-wide buttons at
		// x and x + 105 span the same 200 px.
		this.codeField = new class_342(this.field_22793, x, y, 200, 20, class_2561.method_43470("Code"));
		this.codeField.method_47404(class_2561.method_43470("Git code"));
		this.method_37063(this.codeField);
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Load"), button -> load()).method_46434(x, y + 30, 95, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419()).method_46434(x + 105, y + 30, 95, 20).method_46431());
	}

	private void load() {
		// The code is trimmed and upper-cased with the default locale, so " ab12 " is sent as
		// "AB12".
		String code = this.codeField.method_1882().trim().toUpperCase();
		// Blank input sends nothing, but the screen still closes.
		if (!code.isBlank()) {
			MineGitScreenUtil.runCommand("minegit fetch " + code);
		}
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
		context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, this.field_22790 / 2 - 40, 0xFFFFFF);
		super.method_25394(context, mouseX, mouseY, delta);
	}
}
