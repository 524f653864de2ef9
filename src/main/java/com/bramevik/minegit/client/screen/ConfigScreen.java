/*
 * Lists the editable MineGit settings as a scrolling column of buttons, each of which opens a
 * ConfigValueScreen for one ConfigOption. options() turns the config from ClientConfigState.get()
 * into strings when method_25426 runs, so each editor starts from the values of that moment.
 * method_25426 creates every button at (0, 0) and leaves placement to layoutWidgets. method_25401
 * changes scrollOffset and calls layoutWidgets again, and the Close button stays pinned near the
 * bottom.
 */
package com.bramevik.minegit.client.screen;

import com.bramevik.minegit.client.ClientConfigState;
import com.bramevik.minegit.config.MineGitConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ConfigScreen extends class_437 {
	/**
	 * Holds only the option buttons, in options() order, so a button's index times 24 gives its
	 * row; closeButton is kept apart so scrolling never moves it.
	 */
	private final List<class_4185> optionButtons = new ArrayList<>();
	private class_4185 closeButton;
	/**
	 * Pixels the list is shifted up, kept between 0 and the maxOffset computed in method_25401.
	 */
	private int scrollOffset;

	public ConfigScreen() {
		super(class_2561.method_43470("MineGit Configs"));
	}

	@Override
	protected void method_25426() {
		List<ConfigOption> options = options();
		// Cleared first so that a second run of method_25426 on this instance does not leave old
		// buttons in the list to be laid out alongside the new ones.
		this.optionButtons.clear();
		for (ConfigOption option : options) {
			class_4185 button = this.method_37063(class_4185.method_46430(class_2561.method_43470(option.label()), ignored -> {
				if (this.field_22787 != null) {
					// This screen is passed as the parent, so Back in ConfigValueScreen returns
					// here.
					this.field_22787.method_1507(new ConfigValueScreen(this, option));
				}
			}).method_46434(0, 0, 240, 20).method_46431());
			this.optionButtons.add(button);
		}
		this.closeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), ignored -> method_25419())
			.method_46434(0, 0, 240, 20)
			.method_46431());
		// Must run after closeButton is assigned, because layoutWidgets positions it too.
		layoutWidgets();
	}

	/**
	 * Each key must match a case in ConfigValueScreen.save, and "saveMode" also switches that
	 * screen to its two-button editor; an unmatched key saves the config unchanged. Numbers become
	 * strings here and are parsed back on save.
	 */
	public static List<ConfigOption> options() {
		MineGitConfig config = ClientConfigState.get();
		List<ConfigOption> options = new ArrayList<>();
		options.add(new ConfigOption("webhookUrl", "Preview Webhook", "Webhook used for the Discord post and preview image.", config.webhookUrl()));
		options.add(new ConfigOption("archiveWebhookUrl", "Archive Webhook", "Webhook used to upload MineGit json build files and split parts.", config.archiveWebhookUrl()));
		options.add(new ConfigOption("saverItemId", "Saver Item", "Item id used to select and save builds.", config.saverItemId()));
		options.add(new ConfigOption("loaderItemId", "Loader Item", "Item id used to fetch and place builds.", config.loaderItemId()));
		options.add(new ConfigOption("configItemId", "Config Item", "Item id that opens this settings screen.", config.configItemId()));
		options.add(new ConfigOption("repositoryItemId", "Repository Item", "Item id that opens the repository browser.", config.repositoryItemId()));
		options.add(new ConfigOption("rotateItemId", "Rotate Item", "Item id used to cycle rotate and flip actions.", config.rotateItemId()));
		options.add(new ConfigOption("randomizerItemId", "Randomizer Item", "Item id that stores multiple codes for random placement.", config.randomizerItemId()));
		options.add(new ConfigOption("undoItemId", "Undo Item", "Item id that undoes MineGit changes.", config.undoItemId()));
		options.add(new ConfigOption("previewLimit", "Preview Limit", "Maximum block count before preview becomes border-only.", Integer.toString(config.previewLimit())));
		options.add(new ConfigOption("layerLoadingDelaySeconds", "Layer Delay (sec)", "Seconds between each loaded or placed Y layer.", Double.toString(config.layerLoadingDelaySeconds())));
		options.add(new ConfigOption("previewSize", "Preview Size", "How large each preview block display looks.", Double.toString(config.previewSize())));
		options.add(new ConfigOption("previewTransparencyPercent", "Preview Transparency %", "Lower values are more solid, higher values are lighter.", Integer.toString(config.previewTransparencyPercent())));
		options.add(new ConfigOption("undoLimit", "Undo Limit", "How many MineGit undo steps the player can keep.", Integer.toString(config.undoLimit())));
		options.add(new ConfigOption("saveMode", "Save Mode", "fast_heavy saves large slices at once. slow_light saves in 3x3 chunks.", config.saveMode()));
		return options;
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

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
		// Content height is 24 px per button and the visible room is the height minus 88; for
		// example 15 options give 360 px, and in a 240-high screen maxOffset is 360 − 152 = 208.
		// If everything fits, maxOffset is 0.
		int maxOffset = Math.max(0, this.optionButtons.size() * 24 - (this.field_22790 - 88));
		// A vertical value of −1 raises scrollOffset by 20 px and +1 lowers it by 20, and the
		// result is clamped to 0..maxOffset. Returning true reports the event as handled.
		this.scrollOffset = Math.max(0, Math.min(maxOffset, this.scrollOffset - (int) (vertical * 20)));
		layoutWidgets();
		return true;
	}

	private void layoutWidgets() {
		int x = this.field_22789 / 2 - 120;
		// Rows start 36 px down, shifted up by scrollOffset.
		int top = 36 - this.scrollOffset;
		for (int index = 0; index < this.optionButtons.size(); index++) {
			class_4185 button = this.optionButtons.get(index);
			int y = top + index * 24;
			button.method_48229(x, y);
			// Rows whose top lies outside 28..height − 56 get field_22764 set false, which keeps
			// them clear of the title and of Close at height − 30. field_22763 copies that value,
			// so both flags agree.
			button.field_22764 = y >= 28 && y <= this.field_22790 - 56;
			button.field_22763 = button.field_22764;
		}
		// Close ignores scrollOffset and always sits 30 px above the bottom.
		this.closeButton.method_48229(x, this.field_22790 - 30);
	}

	@Environment(EnvType.CLIENT)
	public record ConfigOption(String key, String label, String description, String value) {
	}
}
