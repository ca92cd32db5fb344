/*
 * Opens a file for resuming a transfer: the file is cut or grown to exactly `at` bytes, positioned
 * there, and wrapped in a stream whose close also closes the RandomAccessFile. If sizing or
 * seeking fails, the file is closed before the error is rethrown.
 */
package org.zalvotix.libresync.core

import java.io.Closeable
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.channels.Channels

// An output stream that resumes: it lets the file be exactly `at` bytes
// long, then writes from there.
object FileAt {

    fun open(f: File, at: Long): OutputStream {
        val raf = RandomAccessFile(f, "rw")
        try {
            raf.setLength(at) // keep exactly what is already there
            raf.seek(at)
        } catch (e: Exception) {
            raf.close()
            throw e
        }
        return owning(Channels.newOutputStream(raf.channel), raf)
    }

    fun owning(out: OutputStream, owner: Closeable): OutputStream = object : FilterOutputStream(out) {
        private var closed = false
        // Forwards whole blocks straight to the channel stream; FilterOutputStream's own block
        // write would send them one byte at a time.
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
        override fun close() {
            // Repeated close calls do nothing, so the owner is closed only once.
            if (closed) return
            closed = true
            try {
                super.close()
            } finally {
                owner.close() // closes the file beneath the channel
            }
        }
    }
}
