/*
 * Decides which folders one sync pass touches, given an optional single pair id (only) and an
 * optional set of ids (onlyMany). sources and toSync narrow the folders only when one of these is
 * set. gone flags pairs whose top-level server folder is missing from a listing.
 */
package org.zalvotix.libresync.core

/**
 * Which folders a pass handles. Without a narrowing it handles them all; with one,
 * only the picked pairs.
 */
object PassFolders {
    /** The source folders a pass may copy files into. When narrowed, the picked
     *  pairs' sources plus any source listed in `named`. */
    fun sources(
        sources: List<String>,
        pairs: List<FolderPair>,
        only: String?,
        onlyMany: Set<String>?,
        named: Set<String>,
    ): Set<String> {
        if (only == null && onlyMany == null) {
            // With no narrowing, every source is returned, with duplicates collapsed.
            return sources.toSet()
        }
        val picked = pairs
            .filter { it.id == only || (onlyMany != null && onlyMany.contains(it.id)) }
            .map { it.source }
        return sources.filter { it in picked || it in named }.toSet()
    }

    /** A pair with a server folder that no longer exists. Its local folder stays. */
    const val GONE_TEXT = "No longer on the server. The files on this phone stay."

    /** Which runnable pairs this pass copies files for. A joined pair is always
     *  included; the others must match the narrowing, if any. */
    fun toSync(
        pairs: List<FolderPair>,
        only: String?,
        onlyMany: Set<String>?,
        joined: Set<String>,
    ): List<FolderPair> =
        pairs.filter {
            // A pair that is not runnable is excluded even when it is joined.
            it.runnable &&
                (it.id in joined ||
                    ((only == null || it.id == only) &&
                        (onlyMany == null || onlyMany.contains(it.id))))
        }

    /**
     * The pairs whose top-level server folder is missing from the listing.
     */
    fun gone(pairs: List<FolderPair>, listed: List<ServerFolder>): Set<String> {
        val servers = listed.map { it.name }.toSet()
        return pairs
            .filter {
                // "/Photos/2024/" gives "Photos"; a remotePath of "/" gives "" and is never
                // reported as gone.
                val server = it.remotePath.trim('/').substringBefore('/')
                server.isNotEmpty() && server !in servers
            }
            .map { it.id }
            .toSet()
    }
}
