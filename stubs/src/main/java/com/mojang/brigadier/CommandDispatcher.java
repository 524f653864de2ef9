// Stand-in for Brigadier's CommandDispatcher: keeps the registered literal trees, and parses and
// runs a typed command line (words separated by single spaces) as a given source. A node whose
// requirement the source fails is unknown to it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Returns nothing, whereas real Brigadier's register returns the built literal node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (int index = 0; index < words.length; index++) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException failure = null;
            // The first child that accepts the word wins, in registration order, with no
            // backtracking. Real Brigadier instead parses the matching branches and keeps the best
            // parse.
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.canUse(source)) {
                    continue;
                }
                try {
                    if (child.accept(words[index], arguments)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException exception) {
                    failure = exception;
                }
            }
            if (next == null) {
                throw failure != null ? failure.at(words, index)
                        : new CommandSyntaxException("Unknown or incomplete command").at(words, index);
            }
            node = next;
            children = node.children();
        }
        if (node == null || node.command() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command").at(words, words.length);
        }
        return node.command().run(new CommandContext<>(source, arguments));
    }
}
