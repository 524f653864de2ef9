/*
 * Pairs a published build, carrying its final code, with its Discord URL.
 */
package com.bramevik.minegit.discord;

import com.bramevik.minegit.model.BuildArchive;

public record PublishedBuild(BuildArchive archive, String archiveUrl) {
}
