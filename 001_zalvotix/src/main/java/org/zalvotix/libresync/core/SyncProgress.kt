package org.zalvotix.libresync.core

/**
 * A mid-run status snapshot: where the pass is, and what the files in flight are.
 *
 * [active] lists the files currently in flight; [moved] counts bytes moved.
 */
data class SyncProgress(
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
    val current: String?,
    val active: List<ActiveFile> = emptyList(),
    val moved: Long = 0L,
)
