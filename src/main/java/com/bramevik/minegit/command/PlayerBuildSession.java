/*
 * Pairs a BuildArchive with a class_2338 anchor; withAnchor returns a new session with the same
 * archive and a new anchor.
 */
package com.bramevik.minegit.command;

import com.bramevik.minegit.model.BuildArchive;

import net.minecraft.class_2338;

public record PlayerBuildSession(BuildArchive archive, class_2338 anchor) {
    public PlayerBuildSession withAnchor(class_2338 newAnchor) {
        return new PlayerBuildSession(this.archive, newAnchor);
    }
}
