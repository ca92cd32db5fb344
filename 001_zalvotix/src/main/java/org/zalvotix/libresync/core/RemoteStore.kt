/*
 * Defines what a remote file store offers: listing, lookup, whole and resumable downloads,
 * piecewise reads, conditional uploads, directory creation and a root etag. Resumable download and
 * readPiece have fallbacks, so callers must handle a restart at offset zero and a null piece.
 */
package org.zalvotix.libresync.core

import java.io.InputStream
import java.io.OutputStream

interface RemoteStore {
    fun list(): Map<String, RemoteEntry>

    /** The entry at [path], or null. */
    fun stat(path: String): RemoteEntry?

    fun download(path: String, out: OutputStream)

    /** Resumable read of [path] starting at [from] into the stream that [sink] opens at the
     *  given offset. The default ignores [from] and [etag] and downloads the whole file into
     *  sink(0). */
    fun download(path: String, from: Long, etag: String?, sink: (Long) -> OutputStream) {
        // Offset 0 is used rather than from, because the whole file is rewritten from its start.
        download(path, sink(0))
    }

    /** One piece of [path]; null when the store doesn't support piecewise reads. */
    fun readPiece(
        path: String,
        from: Long,
        length: Int,
        size: Long,
        etag: String?,
    ): ByteArray? = null

    /** Uploads [length] bytes read from the stream that [open] returns, under [condition]. */
    fun upload(
        path: String,
        length: Long,
        open: () -> InputStream,
        condition: UploadCondition,
        resumeKey: String? = null,
    )

    fun mkdir(path: String)

    /** Etag of the store root, or null. */
    fun rootEtag(): String?
}
