/*
 * Records one entity's position, yaw, pitch, type id and NBT as text.
 */
package com.bramevik.minegit.model;

public record EntitySnapshot(
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        String entityType,
        String nbt
) {
}
