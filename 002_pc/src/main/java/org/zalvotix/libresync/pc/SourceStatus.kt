/*
 * One server's reachability as SyncService finds it on each pass; not saved, so it starts empty
 * after every restart.
 */
package org.zalvotix.libresync.pc

data class SourceStatus(
    val reach: Reach = Reach.OK,
    val lastMeMs: Long = 0,
    val lastNetwork: String? = null,
    /** Whether this server's push channel is up. */
    val live: Boolean = false,
) {
    enum class Reach { OK, UNREACHABLE, DISCONNECTED, REMOVED }
}
