/*
 * Classifies a planned transfer by the free space it would leave behind, and checks single files
 * against the same reserve.
 */
package org.zalvotix.libresync.core

/**
 * Space pre-flight.
 *
 *   - below a hard reserve of free space left after the sync, it does not fit
 *   - below a comfort threshold that scales with the total size, it is tight
 */
object SpaceCheck {
    /** Free space that must always remain. */
    const val RESERVE_BYTES: Long = 500L * 1024 * 1024

    enum class Verdict { FITS, TIGHT, DOES_NOT_FIT }

    /**
     * [neededBytes] = size of what is to be transferred.
     * [freeBytes]   = free space on the target.
     * [totalBytes]  = only used to size the tight-band threshold.
     */
    fun evaluate(neededBytes: Long, freeBytes: Long, totalBytes: Long): Verdict {
        // This is negative when more is needed than is free, which always yields DOES_NOT_FIT.
        val afterFree = freeBytes - neededBytes
        // A tenth of the total, but never less than 2 GB.
        val tightBelow = maxOf(totalBytes / 10, 2L * 1024 * 1024 * 1024)
        // The reserve is tested first because it is below tightBelow. Example: 3 GB free, 2 GB
        // needed and 10 GB total leave 1 GB, which is below 2 GB, so the result is TIGHT.
        return when {
            afterFree < RESERVE_BYTES -> Verdict.DOES_NOT_FIT
            afterFree < tightBelow -> Verdict.TIGHT
            else -> Verdict.FITS
        }
    }

    /** Whether [fileBytes] fit into [freeBytes] while keeping the reserve. */
    fun roomFor(fileBytes: Long, freeBytes: Long): Boolean =
        freeBytes - fileBytes >= RESERVE_BYTES
}
