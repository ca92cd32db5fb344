package org.zalvotix.libresync.core

/** Everything a sync run changed. */
data class SyncReport(
    val uploaded: Int,
    val downloaded: Int,
    val conflicts: Int,
    val skipped: List<String>,
    val errors: List<String>,
    val leftOnServer: Int = 0,
    val stopped: Boolean = false,
    val lowSpace: Boolean = false,
    val replaced: Int = 0,
    val heldUploads: Int = 0,
    val removed: List<String> = emptyList(),
    val keptChanged: List<String> = emptyList(),
    val removalAsk: Int = 0,
    val pendingRemoval: Int = 0,
    val lostConnection: Boolean = false,
    val failed: List<FileProblem> = emptyList()
) {
    /** Finished, nothing failed, no upload held back and the connection held. */
    val clean: Boolean get() = errors.isEmpty() && !stopped && !lowSpace &&
        heldUploads == 0 && !lostConnection
}
