/*
 * Sends configuration as one length-limited JSON string under the config_sync id, with CODEC
 * linking the private write and read methods.
 */
package com.bramevik.minegit.network;

import com.bramevik.minegit.MineGitMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ConfigSyncPayload(String json) implements class_8710 {
    public static final class_8710.class_9154<ConfigSyncPayload> ID = new class_8710.class_9154<>(MineGitMod.id("config_sync"));
    public static final class_9139<class_9129, ConfigSyncPayload> CODEC =
            class_9139.method_56438(ConfigSyncPayload::write, ConfigSyncPayload::read);

    private static ConfigSyncPayload read(class_9129 buf) {
        // 256 * 64 = 16,384 is the string limit used here and in write; changing only one side
        // makes them disagree on the allowed length.
        return new ConfigSyncPayload(buf.method_10800(256 * 64));
    }

    private void write(class_9129 buf) {
        buf.method_10788(json, 256 * 64);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
