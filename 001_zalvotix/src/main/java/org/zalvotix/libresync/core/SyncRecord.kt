package org.zalvotix.libresync.core

/** What was seen of one file, remotely and locally, at the last sync. */
data class SyncRecord(
    val path: String,
    val remoteEtag: String?,
    val remoteMtime: Long,
    val remoteSize: Long,
    val localMtime: Long,
    val localSize: Long,
    val ours: Boolean = true
)
