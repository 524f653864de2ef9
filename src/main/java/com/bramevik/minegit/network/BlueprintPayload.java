/*
 * Carries a blueprint action, its JSON text and an integer anchor position under the
 * blueprint_sync id; CODEC binds the private write and read methods.
 */
package com.bramevik.minegit.network;

import com.bramevik.minegit.MineGitMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BlueprintPayload(
        String action,
        String json,
        int anchorX,
        int anchorY,
        int anchorZ
) implements class_8710 {
    public static final class_8710.class_9154<BlueprintPayload> ID = new class_8710.class_9154<>(MineGitMod.id("blueprint_sync"));
    public static final class_9139<class_9129, BlueprintPayload> CODEC =
            class_9139.method_56438(BlueprintPayload::write, BlueprintPayload::read);

    /**
     * The same 1,048,576-character cap goes to both writer and reader, so the two sides agree on
     * the largest JSON field.
     */
    private static final int MAX_JSON_LENGTH = 1024 * 1024;

    /**
     * Reads in exactly write's order: action (limit 32), then json, then anchorX, Y and Z. The
     * buffer carries no field names, so reordering either method breaks decoding.
     */
    private static BlueprintPayload read(class_9129 buf) {
        return new BlueprintPayload(
                buf.method_10800(32),
                buf.method_10800(MAX_JSON_LENGTH),
                buf.readInt(),
                buf.readInt(),
                buf.readInt()
        );
    }

    private void write(class_9129 buf) {
        buf.method_10788(action, 32);
        buf.method_10788(json, MAX_JSON_LENGTH);
        buf.method_53002(anchorX);
        buf.method_53002(anchorY);
        buf.method_53002(anchorZ);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
