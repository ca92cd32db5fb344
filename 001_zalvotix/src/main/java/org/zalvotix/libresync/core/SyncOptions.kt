package org.zalvotix.libresync.core

/**
 * Everything optional about a sync pass. Defaults make an unfiltered,
 * ungated pass.
 */
data class SyncOptions(
    val pathFilter: (String) -> Boolean = { true },
    val spaceGuard: (Long) -> Boolean = { true },
    val shouldStop: () -> Boolean = { false },
    val remoteFromState: Boolean = false,
    val onProgress: (SyncProgress) -> Unit = {},
    val saveEvery: Int = 25,
    val newUploadLimit: Int = Int.MAX_VALUE,
    /** Mirror run, or `null` for none. */
    val mirror: MirrorRun? = null,
    val parallel: Int = 1,
    /** Called for each finished file. */
    val onFile: (FinishedFile) -> Unit = {},
    /** How often, in ms, the partial scan is saved. */
    val saveEveryMs: Long = 5_000,
    /** How often, in ms, a running pass reports what it is doing. */
    val tickMs: Long = 2_000
)
