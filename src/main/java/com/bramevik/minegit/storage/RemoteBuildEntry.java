/*
 * Pairs a build code with its archive URL, as stored in the remote index map.
 */
package com.bramevik.minegit.storage;

public record RemoteBuildEntry(String code, String archiveUrl) {
}
