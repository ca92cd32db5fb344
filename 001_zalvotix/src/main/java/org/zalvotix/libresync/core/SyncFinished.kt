/*
 * Summarizes one sync pass of a FolderPair as a flat record that is sent with the local broadcast.
 * `of` folds a SyncReport's counts into added, updated, failed, ok and removed. `failed` builds an
 * all-zero record that is never ok. Both go through `base`, which fills in the pair's name, local
 * folder, lowercased kind and short direction. `worthSending` then decides whether the record is
 * worth broadcasting.
 */
package org.zalvotix.libresync.core

/**
 * The payload of the local broadcast [ACTION]: one sync pass folded into
 * a single summary.
 */
data class SyncFinished(
    val folder: String,  // FolderPair.name
    val relativePath: String, // "" when the target has no relative folder
    val kind: String,    // FolderKind.name, lowercased
    val direction: String, // SyncDirection, short form
    val added: Int,      // new files
    val updated: Int,    // replaced copies
    val failed: Int,     // the pass's errors.size
    val ok: Boolean,     // false on errors or low space
    val removed: Int = 0, // the report's removed count
) {
    /**
     * "Files changed, or something needs looking at."
     * `removed` counts too when it is the only news.
     */
    val worthSending: Boolean get() = shouldSend(added, updated, ok) || removed > 0

    companion object {
        const val ACTION = "org.zalvotix.libresync.SYNC_FINISHED"

        /**
         * True when anything was added or replaced, or the pass is not ok. Removals are left for
         * worthSending to add.
         */
        fun shouldSend(added: Int, updated: Int, ok: Boolean): Boolean =
            added > 0 || updated > 0 || !ok

        /**
         * Replaced copies are taken out of added so they count only as updated. For example,
         * uploaded 3, downloaded 2, replaced 1 and conflicts 1 give added 5 and updated 1. Because
         * base has no removed parameter, removed is set afterwards through copy.
         */
        fun of(pair: FolderPair, r: SyncReport) = base(
            pair,
            added = r.uploaded + r.downloaded - r.replaced + r.conflicts,
            updated = r.replaced,
            failed = r.errors.size,
            ok = r.errors.isEmpty() && !r.lowSpace,
        ).copy(removed = r.removed.size)

        /** A pass that failed outright, which is never ok. */
        fun failed(pair: FolderPair) = base(pair, 0, 0, 0, ok = false)

        private fun base(pair: FolderPair, added: Int, updated: Int,
                         failed: Int, ok: Boolean) =
            SyncFinished(
                folder = pair.name,
                relativePath = pair.local.relativePath(),
                kind = pair.kind.name.lowercase(),
                direction = when (pair.direction) {
                    // Because the when is an expression with no else, each SyncDirection value
                    // needs its own branch here.
                    SyncDirection.ONE_WAY_DOWN -> "DOWN"
                    SyncDirection.ONE_WAY_UP -> "UP"
                    SyncDirection.TWO_WAY -> "BOTH"
                },
                added = added, updated = updated, failed = failed, ok = ok,
            )

        /**
         * The folder the pair's local target points at, relative, or ""
         * when the target has none.
         */
        private fun LocalTarget.relativePath(): String = when (this) {
            is LocalTarget.Media -> relativePath
            is LocalTarget.Path -> relativePath
            // Camera is the only target that maps to a fixed folder. Tree and None have no
            // relative folder, so they give "".
            LocalTarget.Camera -> LocalTarget.Camera.RELATIVE_PATH
            is LocalTarget.Tree, LocalTarget.None -> ""
        }
    }
}
