// Stand-in for Brigadier's StringArgumentType: a single unquoted word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        // An empty word throws here, whereas Brigadier's single-word parse returns an empty
        // string.
        if (word.isEmpty() || !word.chars().allMatch(c -> Character.isLetterOrDigit(c) && c < 128 || "_-.+".indexOf(c) >= 0)) {
            throw new CommandSyntaxException("Expected a word, found '" + word + "'");
        }
        return word;
    }
}
