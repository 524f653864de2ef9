/*
 * Edits one ConfigOption, using a text field for most keys or two choice buttons for "saveMode".
 * save() rebuilds a full MineGitConfig from ClientConfigState.get() with only the matching field
 * replaced, then fills defaults, stores it in ClientConfigState and writes it with
 * MineGitConfig.save. It then sends the config as encoded JSON in a "minegit config apply"
 * command. Blank or unparsable input keeps the current value instead of failing. After saving, a
 * fresh ConfigScreen opens, while Back returns to the parent passed in.
 */
package com.bramevik.minegit.client.screen;

import com.bramevik.minegit.client.ClientConfigState;
import com.bramevik.minegit.config.MineGitConfig;
import com.google.gson.Gson;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class ConfigValueScreen extends class_437 {
	/**
	 * Serialises the whole updated config, not just the changed field, for the apply command.
	 */
	private static final Gson GSON = new Gson();
	private final class_437 parent;
	private final ConfigScreen.ConfigOption option;
	/**
	 * Stays null when the option is saveMode, and save() relies on that null check to choose
	 * between typed text and selectedSaveMode.
	 */
	private class_342 valueField;
	/**
	 * Set only for saveMode. It starts from option.value(), or from fast_heavy when that value is
	 * blank.
	 */
	private String selectedSaveMode;

	public ConfigValueScreen(class_437 parent, ConfigScreen.ConfigOption option) {
		super(class_2561.method_43470(option.label()));
		this.parent = parent;
		this.option = option;
	}

	@Override
	protected void method_25426() {
		int x = this.field_22789 / 2 - 120;
		// Widgets are 240 wide from x, which is half the width minus 120, so they are centred; the
		// Save/Help/Back row sits 66 px below y.
		int y = this.field_22790 / 2 - 30;
		if ("saveMode".equals(option.key())) {
			this.selectedSaveMode = option.value().isBlank() ? "fast_heavy" : option.value();
			this.method_37063(class_4185.method_46430(saveModeLabel("fast_heavy"), button -> {
				this.selectedSaveMode = "fast_heavy";
				if (this.field_22787 != null) {
					// The screen reopens itself with an option carrying the new choice instead of
					// relabelling buttons, because saveModeLabel reads option.value(). The new
					// screen keeps this.parent, so Back skips these interim screens.
					this.field_22787.method_1507(new ConfigValueScreen(this.parent, new ConfigScreen.ConfigOption(option.key(), option.label(), option.description(), this.selectedSaveMode)));
				}
			}).method_46434(x, y, 240, 20).method_46431());
			this.method_37063(class_4185.method_46430(saveModeLabel("slow_light"), button -> {
				this.selectedSaveMode = "slow_light";
				if (this.field_22787 != null) {
					this.field_22787.method_1507(new ConfigValueScreen(this.parent, new ConfigScreen.ConfigOption(option.key(), option.label(), option.description(), this.selectedSaveMode)));
				}
			}).method_46434(x, y + 26, 240, 20).method_46431());
		} else {
			this.valueField = new class_342(this.field_22793, x, y, 240, 20, class_2561.method_43470(option.label()));
			// The game's default of 32 characters would cut a webhook URL.
			this.valueField.method_1880(2000);
			// Prefilled with the current value, so saving untouched text keeps it.
			this.valueField.method_1852(option.value());
			this.valueField.method_47404(class_2561.method_43470(option.label()));
			this.method_37063(this.valueField);
		}
		// The three 76-wide buttons at x, x + 82 and x + 164 leave 6 px gaps and end at x + 240,
		// the same edge as the field.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> save()).method_46434(x, y + 66, 76, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Help"), button -> help()).method_46434(x + 82, y + 66, 76, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419()).method_46434(x + 164, y + 66, 76, 20).method_46431());
	}

	private void save() {
		MineGitConfig current = ClientConfigState.get();
		// For saveMode the field is null and selectedSaveMode is used instead; that value is never
		// null, since method_25426 sets it before any button exists.
		String value = this.valueField == null ? this.selectedSaveMode : this.valueField.method_1882().trim();
		// Each case copies every field of current into a new MineGitConfig in constructor order
		// and swaps only the one named by key. Text fields go through blankOr and numbers through
		// safeInteger or safeDouble, so an empty Preview Limit keeps the old limit. A new config
		// field must be added to every case. Unknown keys reach default and keep current as it is.
		MineGitConfig updated = switch (option.key()) {
			case "webhookUrl" -> new MineGitConfig(current.ownerName(), blankOr(value, current.webhookUrl()), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "archiveWebhookUrl" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), blankOr(value, current.archiveWebhookUrl()), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "saverItemId" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), blankOr(value, current.saverItemId()), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "loaderItemId" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), blankOr(value, current.loaderItemId()), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "configItemId" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), blankOr(value, current.configItemId()), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "repositoryItemId" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), blankOr(value, current.repositoryItemId()), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "rotateItemId" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), blankOr(value, current.rotateItemId()), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "randomizerItemId" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), blankOr(value, current.randomizerItemId()), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "undoItemId" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), blankOr(value, current.undoItemId()), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "previewLimit" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), safeInteger(value, current.previewLimit()), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "layerLoadingDelaySeconds" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), safeDouble(value, current.layerLoadingDelaySeconds()), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "previewSize" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), safeDouble(value, current.previewSize()), current.previewTransparencyPercent(), current.undoLimit(), current.saveMode());
			case "previewTransparencyPercent" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), safeInteger(value, current.previewTransparencyPercent()), current.undoLimit(), current.saveMode());
			case "undoLimit" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), safeInteger(value, current.undoLimit()), current.saveMode());
			case "saveMode" -> new MineGitConfig(current.ownerName(), current.webhookUrl(), current.archiveWebhookUrl(), current.saverItemId(), current.loaderItemId(), current.configItemId(), current.repositoryItemId(), current.rotateItemId(), current.randomizerItemId(), current.undoItemId(), current.previewLimit(), current.layerLoadingDelaySeconds(), current.previewSize(), current.previewTransparencyPercent(), current.undoLimit(), blankOr(value, current.saveMode()));
			default -> current;
		};
		// withDefaults is applied before storing, saving and sending, so all three see the same
		// config.
		updated = updated.withDefaults();
		ClientConfigState.set(updated);
		MineGitConfig.save(updated);
		// encode keeps the JSON as one Base64 token with no spaces inside the command.
		MineGitScreenUtil.runCommand("minegit config apply " + MineGitScreenUtil.encode(GSON.toJson(updated)));
		// Without field_1724 the confirmation and the return to ConfigScreen are skipped, and the
		// screen stays open even though the config was already stored and sent.
		if (this.field_22787 != null && this.field_22787.field_1724 != null) {
			this.field_22787.field_1724.method_7353(class_2561.method_43470("MineGit configs saved."), true);
			// A new ConfigScreen is built instead of returning to parent, because the parent's
			// options hold values read when it was built and would prefill stale text on the next
			// edit.
			this.field_22787.method_1507(new ConfigScreen());
		}
	}

	@Override
	public void method_25419() {
		if (this.field_22787 != null) {
			// Returns to the screen given at construction instead of closing all screens.
			this.field_22787.method_1507(this.parent);
		}
	}

	private void help() {
		if (this.field_22787 != null && this.field_22787.field_1724 != null) {
			// Prints the same description the screen draws, prefixed by the label.
			this.field_22787.field_1724.method_7353(class_2561.method_43470(option.label() + ": " + option.description()), false);
		}
	}

	private static String blankOr(String value, String fallback) {
		// Null or whitespace-only input falls back, so a text setting cannot be cleared to empty
		// from here.
		return value == null || value.isBlank() ? fallback : value;
	}

	private class_2561 saveModeLabel(String mode) {
		// Compares against option.value(), not selectedSaveMode, ignoring case; this is why the
		// choice buttons reopen the screen with a new option.
		boolean selected = mode.equalsIgnoreCase(this.option.value());
		// Any mode other than fast_heavy is labelled Slow and light.
		String label = "fast_heavy".equals(mode) ? "Fast and heavy" : "Slow and light";
		return class_2561.method_43470(selected ? "[Selected] " + label : label);
	}

	private static int safeInteger(String value, int fallback) {
		try {
			// Only the format is checked: "-5" parses to −5. Text such as "12.5", a number past
			// Integer.MAX_VALUE, or a null value all end in the catch and return fallback.
			return Integer.parseInt(value.trim());
		} catch (Exception ignored) {
			return fallback;
		}
	}

	private static double safeDouble(String value, double fallback) {
		try {
			// Commas become dots, so "0,5" parses as 0.5. Double.parseDouble also accepts forms
			// such as "NaN" and "1e3", and anything else returns fallback.
			return Double.parseDouble(value.trim().replace(',', '.'));
		} catch (Exception ignored) {
			return fallback;
		}
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0101010);
		int x = this.field_22789 / 2 - 120;
		// The title sits at height/2 − 62 and the description starts at height/2 − 46 with 10 px
		// lines. Only two lines fit before the field at height/2 − 30, because a third would start
		// at height/2 − 26, inside the field.
		int y = this.field_22790 / 2 - 62;
		context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, y, 0xFFFFFF);
		drawWrapped(context, this.field_22793, option.description(), x, y + 16, 240, 0x9FB4C8);
		super.method_25394(context, mouseX, mouseY, delta);
	}

	private static void drawWrapped(class_332 context, class_327 renderer, String text, int x, int y, int wrapWidth, int color) {
		// method_1728 splits the text against wrapWidth into a list of lines, and each is drawn 10
		// px below the last.
		List<class_5481> lines = renderer.method_1728(class_2561.method_43470(text), wrapWidth);
		int lineY = y;
		for (class_5481 line : lines) {
			context.method_51430(renderer, line, x, lineY, color, false);
			lineY += 10;
		}
	}
}
