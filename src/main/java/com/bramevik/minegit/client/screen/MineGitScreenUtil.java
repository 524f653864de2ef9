/*
 * Helps screens send text commands. runCommand hands a command string to method_45730 of
 * method_1562 and drops it when that is null. encode and encodeLines turn text into one token that
 * can serve as a command argument.
 */
package com.bramevik.minegit.client.screen;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class MineGitScreenUtil {
	private static final String EMPTY_SENTINEL = "-";

	private MineGitScreenUtil() {
	}

	public static String encode(String value) {
		if (value == null || value.isBlank()) {
			return EMPTY_SENTINEL;
		}
		// URL-safe Base64 without padding contains no spaces, '+', '/' or '='. Null or blank input
		// becomes "-" instead, so the argument is never empty.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	public static void runCommand(String command) {
		class_310 client = class_310.method_1551();
		if (client.method_1562() != null) {
			client.method_1562().method_45730(command);
		}
	}

	public static String encodeLines(List<String> values) {
		// An empty list, or lines that are all blank, join into blank text and so encode to "-".
		return encode(String.join("\n", values));
	}
}
