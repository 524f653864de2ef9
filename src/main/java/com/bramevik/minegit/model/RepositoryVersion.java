/*
 * Describes one repository version by label, code, creation time and name.
 */
package com.bramevik.minegit.model;

public record RepositoryVersion(
        String label,
        String code,
        String createdAt,
        String name
) {
}
