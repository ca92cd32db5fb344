/*
 * Decides whether the background wake must walk a folder or can answer from the last walk. Each
 * check in order can only force a walk. A clean pass with an unchanged root etag still walks once
 * a full hour has passed.
 */
package org.zalvotix.libresync.core

/** Whether the background wake needs to walk a folder (ask it what has changed), as opposed to answering
 * from the last walk without asking anyone. Pure so the decision is proven without the phone.
 *
 * The root etag is not trusted over time: the wake walks at least once an hour even when the etag
 * has not moved. */
object IdlePolicy {
    const val FULL_WALK_EVERY_MS = 3_600_000L

    fun mustWalk(
        rootEtag: String?,
        lastRootEtag: String?,
        lastPassClean: Boolean,
        lastFullWalkMs: Long,
        nowMs: Long,
        manual: Boolean = false,
    ): Boolean {
        if (manual) return true                         // a person pressing Sync earns a real look
        if (rootEtag == null || lastRootEtag == null) return true // nothing to compare with
        if (rootEtag != lastRootEtag) return true       // something at the top changed
        if (!lastPassClean) return true                 // the last pass did not finish cleanly
        // A clock that reads earlier than the last full walk also forces a walk. With the last
        // walk at 10,000,000 and now at 12,000,000, only 2,000,000 ms have passed, so no walk
        // happens.
        return nowMs - lastFullWalkMs >= FULL_WALK_EVERY_MS || nowMs < lastFullWalkMs
    }
}
