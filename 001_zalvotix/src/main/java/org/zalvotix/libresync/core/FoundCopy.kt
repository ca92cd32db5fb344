/*
 * Decides whether the phone already holds the same bytes as a server file by comparing three
 * PIECE-sized samples at the start, middle and end. The local file is read forward once, skipping
 * the gaps between samples. The server samples come through Pieces, which fetches each one only
 * when it is first needed and caches it. Comparison stops at the first missing or differing
 * sample, so later server samples are never requested.
 */
package org.zalvotix.libresync.core

import java.io.InputStream

/** Does the phone already hold the same bytes as a server file? Looks at three small pieces (start,
 * middle, end) instead of the whole file. */
object FoundCopy {
    /**
     * 65,536 bytes, so a file must exceed 196,608 bytes before sampling is worthwhile.
     */
    const val PIECE = 64 * 1024

    /** Should we even look for a copy of this file? Only when the file is bigger than the three pieces
     * together. */
    fun worthSampling(size: Long): Boolean = size > PIECE * 3

    /** Where the three pieces sit in the file: the start, the middle, the end. */
    fun offsets(size: Long): List<Long> = listOf(0L, (size - PIECE) / 2, size - PIECE)

    /** Does the phone file at the server file's path hold the same three pieces as the server file?
     * Asks the server for only three small pieces and never downloads the whole file. */
    fun matches(local: LocalStore, remote: RemoteStore, r: RemoteEntry, meter: Meter): Boolean =
        matches(local, r.path, Pieces(remote, r, meter))

    /** Does the phone file at `path` hold the same three pieces? False as soon as a piece is missing on
     * either side or differs. */
    fun matches(local: LocalStore, path: String, pieces: Pieces): Boolean {
        // use closes the phone file even when Pieces throws TransferStopped, which passes on to
        // the caller.
        local.openRead(path).use {
            // Position already consumed in the local stream. Offsets rise when the size exceeds
            // three pieces, so each skip distance is zero or more.
            var at = 0L
            // For a size of 1,000,000 the offsets are 0, 467,232 and 934,464. That means read
            // 65,536 bytes, skip 401,696, read, skip 401,696, read. Because all stops at the first
            // false, later server pieces are never fetched.
            return offsets(pieces.size).withIndex().all { (i, from) ->
                val there = pieces[i] ?: return@all false
                if (!skip(it, from - at)) return@all false
                at = from + PIECE
                // A phone file too short to fill the piece gives null, which counts as no match.
                read(it, PIECE)?.contentEquals(there) == true
            }
        }
    }

    /** The server file's pieces, each fetched from the server at most once. */
    class Pieces(private val remote: RemoteStore, private val r: RemoteEntry, private val meter: Meter) {
        val size: Long get() = r.size
        private val got = HashMap<Int, ByteArray?>()
        operator fun get(i: Int): ByteArray? {
            // Checked on every lookup, cached or not, so a stop request ends the comparison before
            // the next piece.
            if (meter.shouldStop()) throw TransferStopped()
            // a piece the server could not give is remembered as null too, so it is asked for only once
            if (!got.containsKey(i)) {
                // The offset is recomputed from the same size as in matches. The meter is credited
                // only with bytes actually received.
                got[i] = remote.readPiece(r.path, offsets(r.size)[i], PIECE, r.size, r.etag)
                    ?.also { meter.onMoved(it.size.toLong()) }
            }
            return got[i]
        }
    }

    /** Skip exactly that far, reading single bytes when the stream will not skip; false if the stream
     * ends first. */
    private fun skip(input: InputStream, count: Long): Boolean {
        var left = count
        while (left > 0) {
            // skip may return 0 without the stream having ended, so a one-byte read tells a
            // stalled skip from the end of the stream.
            val n = input.skip(left)
            if (n > 0) left -= n
            else if (input.read() >= 0) left--
            else return false
        }
        return true
    }

    /** Exactly `length` bytes, or nothing at all if the file was not that long. */
    fun read(input: InputStream, length: Int): ByteArray? {
        val out = ByteArray(length)
        var got = 0
        while (got < length) {
            // read can return fewer bytes than asked, so the loop keeps filling from where it
            // stopped.
            val step = input.read(out, got, length - got)
            if (step < 0) return null
            got += step
        }
        return out
    }
}
