/*
 * Bundles a build's metadata, selection box, and block and entity snapshots; withCode replaces
 * only the metadata's code.
 */
package com.bramevik.minegit.model;

import java.util.List;

public record BuildArchive(
        BuildMetadata metadata,
        SelectionBox selection,
        List<BlockSnapshot> blocks,
        List<EntitySnapshot> entities
) {
    public BuildArchive withCode(String nextCode) {
        return new BuildArchive(metadata.withCode(nextCode), selection, blocks, entities);
    }
}
