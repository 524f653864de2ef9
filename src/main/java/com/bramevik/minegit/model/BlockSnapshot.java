/*
 * Holds one block's coordinates, id, property map and block-entity data as a string.
 */
package com.bramevik.minegit.model;

import java.util.Map;

public record BlockSnapshot(
        int x,
        int y,
        int z,
        String blockId,
        Map<String, String> properties,
        String blockEntityNbt
) {
}
