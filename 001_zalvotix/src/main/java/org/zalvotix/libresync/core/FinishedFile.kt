/*
 * Records one finished transfer in either direction, with its size and finish time.
 */
package org.zalvotix.libresync.core

/**
 * A file that finished moving. One shape for both directions: [upload] tells which way it went,
 * [size] is its size and [atMs] when it finished.
 */
data class FinishedFile(
    val path: String,
    val upload: Boolean,
    val size: Long,
    val atMs: Long,
) {
    /**
     * The whole path when it has no slash; empty when it ends in one.
     */
    val name: String get() = path.substringAfterLast('/')
}
