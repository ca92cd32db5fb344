/*
 * Counts bytes moving through wrapped upload or download streams. Each chunk goes to onMoved at
 * once, and the running total feeds a throttled progress callback and a cancellation check. A stop
 * request therefore surfaces as a TransferStopped thrown out of the read or write that crossed the
 * threshold.
 */
package org.zalvotix.libresync.core

import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Counts transferred bytes, reports them, and CANCELS an in-flight transfer on request.
 * It's checked on the hot path, so it only notifies/checks cancellation every [CHECK_EVERY]
 * bytes.
 */
class Meter(
    /** Reports the running total for the file (rate-limited to [CHECK_EVERY]). */
    private val onBytes: (Long) -> Unit,
    /** True to stop THIS transfer right now. */
    val shouldStop: () -> Boolean,
    /** Reports bytes moved THIS session with no rate limit. */
    val onMoved: (Long) -> Unit = {},
) {
    var bytes: Long = 0
        private set
    // Reset to zero rather than reduced, so overshoot past the threshold is not carried into the
    // next interval.
    private var sinceCheck: Long = 0

    fun add(n: Long) {
        if (n <= 0) return
        // Reported before counting, so bytes already moved are passed on even when this call then
        // throws.
        onMoved(n)
        count(n)
    }

    /** Counts bytes skipped by a resume. They are progress but NOT fresh network movement,
     *  so they are not reported to [onMoved]. */
    fun resumed(n: Long) {
        if (n > 0) count(n)
    }

    private fun count(n: Long) {
        bytes += n
        sinceCheck += n
        // With 8192-byte writes, the 262144-byte threshold is crossed every 32 calls, so progress
        // and cancellation are checked that often.
        if (sinceCheck >= CHECK_EVERY) {
            sinceCheck = 0
            onBytes(bytes)
            if (shouldStop()) throw TransferStopped()
        }
    }

    /** Wraps the upload body: stamps bytes as they leave, and throws [TransferStopped]
     *  as soon as it sees an abort, so the write fails. */
    fun output(out: OutputStream): OutputStream = object : FilterOutputStream(out) {
        override fun write(b: Int) { out.write(b); add(1) }
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); add(len.toLong()) }
    }

    /** Wraps the download body: stamps bytes as they arrive. */
    fun input(input: InputStream): InputStream = object : FilterInputStream(input) {
        override fun read(): Int { val v = super.read(); if (v >= 0) add(1); return v }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = super.read(b, off, len); if (n > 0) add(n.toLong()); return n
        }
    }

    private companion object {
        const val CHECK_EVERY = 256 * 1024L
    }
}
