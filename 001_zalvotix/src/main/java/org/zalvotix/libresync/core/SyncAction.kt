/*
 * A closed set of per-path sync steps: creating a directory on either side, a transfer in one
 * direction, a conflict, or a skip that carries its reason.
 */
package org.zalvotix.libresync.core

sealed class SyncAction {
    abstract val path: String
    data class MkRemoteDir(override val path: String) : SyncAction()
    data class MkLocalDir(override val path: String) : SyncAction()
    data class Download(override val path: String) : SyncAction()   // Server → lokal
    data class Upload(override val path: String) : SyncAction()     // lokal → Server
    data class Conflict(override val path: String) : SyncAction()   // beide geändert
    data class Skip(override val path: String, val reason: String) : SyncAction()
}
