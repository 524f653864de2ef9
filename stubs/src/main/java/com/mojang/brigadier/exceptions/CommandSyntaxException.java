// Stand-in for Brigadier's CommandSyntaxException: a parse error with a readable message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }

    /**
     * Adds where the error is: the command up to the word that failed, marked with "<--HERE".
     */
    public CommandSyntaxException at(String[] words, int index) {
        String before = String.join(" ", java.util.Arrays.copyOf(words, Math.min(index, words.length)));
        String word = index < words.length ? words[index] : "";
        return new CommandSyntaxException(getMessage() + " at: " + (before.isEmpty() ? "" : before + " ") + word + "<--HERE");
    }
}
