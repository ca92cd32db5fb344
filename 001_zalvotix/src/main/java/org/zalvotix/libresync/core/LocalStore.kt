/*
 * Defines the storage surface the sync engine reads and writes through. A store only has to supply
 * list, openRead, write and mkdir. The other members fall back to cautious defaults: no links, no
 * partials, no resuming, no removal. The defaults for move and writeResumable are built on write,
 * openRead and remove, so overriding those changes how they behave as well.
 */
package org.zalvotix.libresync.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Where the local half of a pair lives: a plain folder, an SAF tree, or the MediaStore collections.
 * The engine compares a server listing against this and never needs to know which one it gets.
 *
 * Paths are slash-joined and RELATIVE to the pair's root.
 */
interface LocalStore {
    /** Every entry under the root, keyed by path. */
    fun list(): Map<String, LocalEntry>

    /** Paths that are links; none by default. */
    fun links(): Set<String> = emptySet()

    /** Opens a file for reading. */
    fun openRead(path: String): InputStream

    /** Writes a file, filled by [fill], and returns its new entry. */
    fun write(path: String, fill: (OutputStream) -> Unit): LocalEntry

    /** How many bytes a torn transfer left behind for this path; none by default. */
    fun partialLength(path: String): Long = 0L

    /**
     * Resumable writer: [fill] asks for a stream starting at an offset. By default nothing can be
     * resumed, so asking for any offset but zero fails.
     */
    fun writeResumable(path: String, fill: (begin: (offset: Long) -> OutputStream) -> Unit): LocalEntry =
        write(path) { out -> fill { offset -> if (offset != 0L) throw IOException("cannot carry on here"); out } }

    /** Paths that have a partial transfer kept; none by default. */
    fun partials(): Set<String> = emptySet()

    /** Drops the partial transfer kept for a path; nothing to drop by default. */
    fun discardPartial(path: String) {}

    /** Creates a folder. */
    fun mkdir(path: String)

    /**
     * Returns whether the path was removed. A store that does not override it removes nothing, and
     * the default move then returns null.
     */
    fun remove(path: String): Boolean = false

    /**
     * Moves a file. By default a copy to [to] followed by removing [from]; if [from] can't be
     * removed, the copy is removed again and null returned.
     */
    fun move(from: String, to: String): LocalEntry? {
        // The whole copy is written first; use closes the source stream even when the copy throws.
        val moved = write(to) { out -> openRead(from).use { it.copyTo(out) } }
        // The move counts only when the source is really gone, so both paths never end up reported
        // as moved.
        if (remove(from)) return moved
        // The result of removing the copy is not checked; null is returned either way.
        remove(to)
        return null
    }

    /** Removes a folder if it is empty. */
    fun removeEmptyDir(path: String): Boolean = false

    /** How many transfers the engine may run at once against this store. */
    val maxParallel: Int get() = 8

    /** Whether names differing only in case are the same file here. */
    val caseInsensitive: Boolean get() = false
}
