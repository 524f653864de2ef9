/*
 * Sends repository data as one length-limited JSON string under the repository_sync id, with CODEC
 * linking the private write and read methods.
 */
package com.bramevik.minegit.network;

import com.bramevik.minegit.MineGitMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RepositorySyncPayload(String json) implements class_8710 {
    public static final class_8710.class_9154<RepositorySyncPayload> ID = new class_8710.class_9154<>(MineGitMod.id("repository_sync"));
    public static final class_9139<class_9129, RepositorySyncPayload> CODEC =
            class_9139.method_56438(RepositorySyncPayload::write, RepositorySyncPayload::read);

    private static RepositorySyncPayload read(class_9129 buf) {
        // 1024 * 128 = 131,072 is the string limit used here and in write; changing only one side
        // makes them disagree on the allowed length.
        return new RepositorySyncPayload(buf.method_10800(1024 * 128));
    }

    private void write(class_9129 buf) {
        buf.method_10788(json, 1024 * 128);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
