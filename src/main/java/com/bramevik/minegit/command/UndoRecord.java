/*
 * Holds an undo entry as a list of block changes, each with a class_2338 position plus previous
 * and placed class_2680 states.
 */
package com.bramevik.minegit.command;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

public record UndoRecord(List<BlockChange> changes) {
    public record BlockChange(class_2338 pos, class_2680 previousState, class_2680 placedState) {
    }
}
