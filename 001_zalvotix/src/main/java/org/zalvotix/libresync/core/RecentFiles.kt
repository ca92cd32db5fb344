package org.zalvotix.libresync.core

/**
 * The most-recently-copied files the app keeps.
 */
object RecentFiles {

    /** How many to keep. */
    const val KEEP = 30

    /**
     * [f] at the front, every earlier entry with the same path dropped, capped at [KEEP].
     */
    fun add(list: List<FinishedFile>, f: FinishedFile): List<FinishedFile> =
        (listOf(f) + list.filter { it.path != f.path }).take(KEEP)
}
