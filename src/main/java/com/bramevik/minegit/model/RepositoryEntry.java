/*
 * Groups a repository's id, project name, creator and its list of versions.
 */
package com.bramevik.minegit.model;

import java.util.List;

public record RepositoryEntry(
        String repoId,
        String projectName,
        String creator,
        List<RepositoryVersion> versions
) {
}
