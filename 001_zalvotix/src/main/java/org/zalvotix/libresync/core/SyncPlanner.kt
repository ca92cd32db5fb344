/*
 * Builds the ordered list of sync actions for one pass by walking every path found locally or
 * remotely in sorted order and comparing it with the record from the last sync. Folders are
 * handled inline in plan. Each file goes to bothExist, localOnly or remoteOnly, depending on which
 * sides hold it. Those helpers use localChanged and remoteChanged to test an entry against its
 * record, and the direction decides which side may be written to.
 */
package org.zalvotix.libresync.core

/** Turns the local tree, the remote tree and the last sync state into a list of actions. */
object SyncPlanner {
    fun plan(
        local: Map<String, LocalEntry>,
        remote: Map<String, RemoteEntry>,
        state: Map<String, SyncRecord>,
        direction: SyncDirection,
    ): List<SyncAction> {
        // Folder and file actions are collected apart so that every folder action ends up ahead of
        // every file action, whatever the sorted path order.
        val dirActions = mutableListOf<SyncAction>()
        val fileActions = mutableListOf<SyncAction>()
        (local.keys + remote.keys).sorted().forEach { path ->
            val l = local[path]
            val r = remote[path]
            // A path takes the folder branch if either side is a folder, even when the other side
            // holds a file.
            if (l?.isDir == true || r?.isDir == true) {
                // Folders are only created on the missing side, never compared or deleted.
                if (l != null && r != null) {
                    if (l.isDir != r.isDir) {
                        dirActions.add(SyncAction.Skip(path, "folder on one side, file on the other"))
                    }
                } else {
                    // For example, a folder that exists only locally in TWO_WAY gives MkRemoteDir,
                    // but in ONE_WAY_DOWN it gives nothing.
                    if (l?.isDir == true && direction != SyncDirection.ONE_WAY_DOWN) {
                        dirActions.add(SyncAction.MkRemoteDir(path))
                    }
                    if (r?.isDir == true && direction != SyncDirection.ONE_WAY_UP) {
                        dirActions.add(SyncAction.MkLocalDir(path))
                    }
                }
                // Skips the file logic below, so folder paths never reach bothExist, localOnly or
                // remoteOnly.
                return@forEach
            }
            val action = when {
                l != null && r != null -> bothExist(path, l, r, state[path], direction)
                l != null -> localOnly(path, state[path], direction)
                else -> remoteOnly(path, state[path], direction)
            }
            if (action != null) fileActions.add(action)
        }
        // Folder actions come before file actions.
        return dirActions + fileActions
    }

    private fun bothExist(
        path: String, l: LocalEntry, r: RemoteEntry, s: SyncRecord?, direction: SyncDirection,
    ): SyncAction? {
        // Without a record both flags stay false, so the s == null cases below must be checked on
        // their own.
        val lc = s != null && localChanged(l, s)
        val rc = s != null && remoteChanged(r, s)
        return when (direction) {
            SyncDirection.TWO_WAY -> when {
                // Both sides hold the file but there is no record to compare against, so two-way
                // cannot tell which copy is newer.
                s == null -> SyncAction.Conflict(path)
                lc && rc -> SyncAction.Conflict(path)
                lc -> SyncAction.Upload(path)
                rc -> SyncAction.Download(path)
                else -> null
            }
            // One-way modes ignore changes on the other side, so the source copy overwrites it
            // whenever there is no record or the source changed.
            SyncDirection.ONE_WAY_UP -> if (s == null || lc) SyncAction.Upload(path) else null
            SyncDirection.ONE_WAY_DOWN -> if (s == null || rc) SyncAction.Download(path) else null
        }
    }

    /**
     * No mode ever produces a delete: a file that has a record but exists on one side only is left
     * as it is.
     */
    private fun localOnly(path: String, s: SyncRecord?, direction: SyncDirection): SyncAction? = when (direction) {
        SyncDirection.TWO_WAY, SyncDirection.ONE_WAY_UP ->
            if (s == null) SyncAction.Upload(path) else null   // had it before → remote deleted it → leave it
        SyncDirection.ONE_WAY_DOWN -> null
    }

    private fun remoteOnly(path: String, s: SyncRecord?, direction: SyncDirection): SyncAction? = when (direction) {
        SyncDirection.TWO_WAY, SyncDirection.ONE_WAY_DOWN ->
            if (s == null) SyncAction.Download(path) else null
        SyncDirection.ONE_WAY_UP -> null
    }

    fun localChanged(l: LocalEntry, s: SyncRecord): Boolean =
        l.mtime != s.localMtime || l.size != s.localSize

    /**
     * The etag wins when both it and the recorded one are present, so a recorded etag "a" against
     * a remote etag "b" counts as changed even with the same size and mtime; otherwise mtime and
     * size are compared.
     */
    fun remoteChanged(r: RemoteEntry, s: SyncRecord): Boolean =
        if (s.remoteEtag != null && r.etag != null) r.etag != s.remoteEtag
        else r.mtime != s.remoteMtime || r.size != s.remoteSize
}
