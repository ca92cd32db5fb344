/*
 * Appends timestamped lines to a log file and reads back its end. `i` and `e` build the line text,
 * and `write` appends it under a lock so trimming and appending never interleave between threads.
 * Once the file passes MAX, its text is cut down to its last 256 * 1024 characters before the new
 * line is added.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Small size-capped log file. Every line is also echoed to stderr when LIBRESYNC_DEBUG is set.
 */
class PcLog(private val file: File) {

    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun i(msg: String) = write("  $msg")

    fun e(msg: String, t: Throwable? = null) {
        // For example, an exception with message "timeout" gives "! sync failed: timeout", and one
        // with a null message gives its simple class name instead.
        val tail = if (t != null) ": ${t.message ?: t.javaClass.simpleName}" else ""
        write("! $msg$tail")
    }

    @Synchronized
    private fun write(line: String) {
        // File errors, including those from the directory setup, are swallowed here, but the
        // stderr echo below still runs.
        runCatching {
            PcPaths.privateDir(file.parentFile)
            // Size cap: keep the last 256 KB when the file exceeds MAX.
            if (file.length() > MAX) {
                val keep = file.readText().takeLast(256 * 1024)
                file.writeText(keep.substringAfter('\n')) // drop a possibly-cut first line
            }
            file.appendText("${LocalDateTime.now().format(fmt)} $line\n")
        }
        if (System.getenv("LIBRESYNC_DEBUG") != null) System.err.println(line)
    }

    fun tail(lines: Int = 200): String =
        runCatching { file.readLines().takeLast(lines).joinToString("\n") }.getOrDefault("")

    companion object { const val MAX = 512L * 1024 }
}
