/*
 * Decides, for a two-way pair already seen before, whether a plan uploads too many never-seen
 * files at once. The answer is all or nothing: every new upload is held back, or none is. Other
 * action types and known paths are ignored.
 */
package org.zalvotix.libresync.core

/**
 * New-file guard for TWO-WAY pairs: holds back a batch of uploads made of MANY NEW
 * files (mass download from a website, unzipping etc.).
 *
 * <p>Only NEW files: something never seen in this pair and not already on the drive.
 * Edits to known files pass freely.
 */
object NewUploads {

    /** More new files in one batch than any person makes by hand. */
    const val LIMIT = 20

    /**
     * Which of these planned Uploads to hold back.
     *
     * @param prev what THIS pair is known to hold; empty before its first look, and for one-way pairs this is never consulted.
     * @param onServer files already on the drive: these are never new
     */
    fun held(
        actions: List<SyncAction>,
        prev: Map<String, SyncRecord>,
        onServer: Set<String>,
        direction: SyncDirection,
        limit: Int,
    ): Set<String> {
        // Only two-way pairs are guarded, and not on a pair's first look.
        if (direction != SyncDirection.TWO_WAY || prev.isEmpty()) return emptySet()
        // A path counts as new only if it is neither in the pair's records nor on the server. With
        // limit 20, 21 new uploads are all held, while 20 pass.
        val fresh = actions.filterIsInstance<SyncAction.Upload>()
            .filter { it.path !in prev && it.path !in onServer }.map { it.path }
        // Exactly at the limit is allowed; one more is already a batch.
        return if (fresh.size > limit) fresh.toSet() else emptySet()
    }
}
