/*
 * Holds the repository list last received from the server as JSON and replaces it wholesale on
 * each applyJson; a null parse yields an empty list, so repositories() never returns null.
 */
package com.bramevik.minegit.client;

import com.bramevik.minegit.model.RepositoryEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ClientRepositoryState {
    private static final Gson GSON = new Gson();
    private static final Type LIST_TYPE = new TypeToken<List<RepositoryEntry>>() {}.getType();

    private static List<RepositoryEntry> repositories = new ArrayList<>();

    private ClientRepositoryState() {
    }

    public static List<RepositoryEntry> repositories() {
        return repositories;
    }

    public static void applyJson(String json) {
        List<RepositoryEntry> parsed = GSON.fromJson(json, LIST_TYPE);
        repositories = parsed == null ? new ArrayList<>() : parsed;
    }

    public static RepositoryEntry find(String repoId) {
        // A linear search that returns the first entry whose repoId matches, or null when none
        // does.
        return repositories.stream().filter(entry -> entry.repoId().equals(repoId)).findFirst().orElse(null);
    }
}
