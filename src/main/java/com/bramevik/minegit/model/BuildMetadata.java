/*
 * Describes a saved build; withCode returns a copy that differs only in code, leaving
 * includeEntities and every other field unchanged.
 */
package com.bramevik.minegit.model;

public record BuildMetadata(
        String code,
        String name,
        String description,
        String image,
        String creator,
        String createdAt,
        boolean includeEntities
) {
    public BuildMetadata withCode(String nextCode) {
        return new BuildMetadata(nextCode, name, description, image, creator, createdAt, includeEntities);
    }
}
