/*
 * Holds one server-to-local sync mapping as an immutable data class that FolderDefaults builds in
 * suggest and edits via copy in ownFolder. The derived runnable flag is true only for an enabled
 * pair whose local target is not None, and Camera counts only for one-way uploads, so disabled or
 * placeless suggestions are not runnable.
 */
package org.zalvotix.libresync.core

/**
 * One server folder mapped to one local place.
 */
data class FolderPair(
    val id: String,
    /** Server-side absolute path, e.g. "/Music". */
    val remotePath: String,
    /** Display name. */
    val name: String,
    val kind: FolderKind,
    val direction: SyncDirection,
    val local: LocalTarget,
    val enabled: Boolean,
    /** Which account this pair belongs to; MAIN for the main account. */
    val source: String = MAIN,
    /** Whether the user may change this pair. */
    val canChange: Boolean = true,
    /** Whether the pair's local place differs from the suggested one. */
    val customPlace: Boolean = false,
    /** Mirror remote deletions into this local folder. */
    val mirrorDeletes: Boolean = false,
) {
    /** Enabled, has a local place, and Camera only when uploading. */
    val runnable: Boolean
        get() = enabled && local != LocalTarget.None &&
            (local != LocalTarget.Camera || direction == SyncDirection.ONE_WAY_UP)

    /**
     * MAIN is the default source, and pairId treats it specially by keying on the bare path.
     */
    companion object {
        /** The main account's key. */
        const val MAIN = "main"
    }
}
