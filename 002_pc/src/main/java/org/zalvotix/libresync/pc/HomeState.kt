/*
 * Reduces connection and folder-pair state to one pill by checking conditions in a fixed order,
 * where the first match wins; lastSync supplies the newest sync time.
 */
package org.zalvotix.libresync.pc

/** The one status pill summarising connections and folder pairs. */
fun serverPill(
    connections: List<PcSource>,
    reach: Map<String, SourceStatus>,
    pairIds: List<String>,
    status: Map<String, PairStatus>,
    paused: Boolean,
): Pill = when {
    connections.any { it.link != PcSource.CONNECTED } -> Pill.NEEDS_ATTENTION
    connections.any { reach[it.id]?.reach == SourceStatus.Reach.UNREACHABLE } -> Pill.CANT_REACH
    pairIds.isEmpty() -> Pill.NO_FOLDERS
    // A missing status entry counts as idle with no error, so one running pair shows SYNCING even
    // if another pair failed.
    pairIds.any { status[it]?.running == true } -> Pill.SYNCING
    // Paused is checked before failures.
    paused -> Pill.PAUSED
    pairIds.any { status[it]?.error != null || status[it]?.failed?.isNotEmpty() == true } -> Pill.FAILED
    lastSync(pairIds, status) > 0L -> Pill.SYNCED
    else -> Pill.NOT_SYNCED
}

/**
 * Pairs without a status count as 0; statuses of 100 and 250 give 250, and no pairs give 0.
 */
fun lastSync(pairIds: List<String>, status: Map<String, PairStatus>): Long =
    pairIds.maxOfOrNull { status[it]?.lastSyncMs ?: 0L } ?: 0L
