/*
 * Works out how a file of a given length is split into equal chunks, the last one possibly
 * shorter. [of] picks the chunk size from the length. [count], [offset] and [sizeOf] then say
 * where each 1-based chunk lies, and [missing] compares them with a remote listing by chunk name.
 */
package org.zalvotix.libresync.core

/**
 * How a large file is carved into chunks for chunked transfers.
 *
 * One chunk size for the whole file (only the last is partial), and [of] derives the plan from the
 * file's length alone: the same length always yields the same chunks.
 */
data class ChunkPlan(val length: Long, val chunkSize: Long) {

    /**
     * Rounds up, so a partial tail still counts as a chunk. An empty file still has one chunk, of
     * size 0.
     */
    val count: Int
        get() = if (length <= 0L) 1 else ((length + chunkSize - 1) / chunkSize).toInt()

    /** The zero-padded chunk name of the 1-based index [i]. */
    fun name(i: Int): String = "%05d".format(i)

    fun offset(i: Int): Long = (i - 1) * chunkSize

    fun sizeOf(i: Int): Long = (length - offset(i)).coerceAtMost(chunkSize).coerceAtLeast(0L)

    /**
     * The chunks still to send, given the remote listing (name to size): missing, or present with
     * the wrong size.
     */
    fun missing(have: Map<String, Long>): List<Int> =
        (1..count).filter { have[name(it)] != sizeOf(it) }

    companion object {
        /** 10 MiB. */
        const val MIN_CHUNK = 10L * 1024 * 1024

        /** At most this many chunks per file. */
        const val MAX_PARTS = 9000L

        const val THRESHOLD = MIN_CHUNK

        /**
         * The chunk is never below 10 MiB and grows only when the file would need more than 9000
         * chunks. For example, a 1 GiB file gets 10 MiB chunks, which makes 103 chunks.
         */
        fun of(length: Long): ChunkPlan =
            ChunkPlan(length, maxOf(MIN_CHUNK, (length + MAX_PARTS - 1) / MAX_PARTS))
    }
}
