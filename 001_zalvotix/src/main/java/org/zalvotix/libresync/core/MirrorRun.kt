package org.zalvotix.libresync.core

/**
 * What one mirror-deleting pass may do, and how it settles up afterwards.
 *
 * @property pending Decisions recorded so far.
 * @property nowMs The time to judge the wait against.
 * @property approved The pending deletions were approved now.
 * @property declined The pending deletions were declined now.
 * @property save Persists the decision map after a pass.
 */
data class MirrorRun(
    val pending: Map<String, MirrorDeletes.Pending>,
    val nowMs: Long,
    val approved: Boolean = false,
    val declined: Boolean = false,
    val save: (Map<String, MirrorDeletes.Pending>) -> Unit = {},
)
