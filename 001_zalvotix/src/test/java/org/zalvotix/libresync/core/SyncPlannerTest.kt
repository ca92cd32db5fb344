/*
 * Checks a two-way plan: a file only present locally is uploaded, a file only present remotely is
 * downloaded, and a file changed on both sides since the last record is flagged as a conflict.
 */
package org.zalvotix.libresync.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SyncPlannerTest {
    @Test
    fun twoWayUploadsNewLocalDownloadsNewRemoteAndFlagsBothChanged() {
        val local = mapOf(
            "a.txt" to LocalEntry("a.txt", false, 10, 1),
            "both.txt" to LocalEntry("both.txt", false, 20, 2),
        )
        val remote = mapOf(
            "b.txt" to RemoteEntry("b.txt", false, "e1", 10, 1),
            "both.txt" to RemoteEntry("both.txt", false, "e9", 30, 3),
        )
        // The record for both.txt matches neither side's values, so both sides count as changed.
        val state = mapOf("both.txt" to SyncRecord("both.txt", "e0", 5, 1, 5, 1))
        val plan = SyncPlanner.plan(local, remote, state, SyncDirection.TWO_WAY).toSet()
        assertEquals(setOf(SyncAction.Upload("a.txt"), SyncAction.Download("b.txt"), SyncAction.Conflict("both.txt")), plan)
    }
}
