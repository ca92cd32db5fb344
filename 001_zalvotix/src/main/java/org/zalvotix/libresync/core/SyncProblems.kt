/*
 * Turns a multi-line error string into Problem entries for display. The function of splits one
 * line at its first ": ". The function list drops blank lines and "…and N more" marker lines
 * before parsing the rest. The function count adds the N from a marker to the real lines, and
 * plain maps technical text to a fixed sentence through ordered substring checks.
 */
package org.zalvotix.libresync.core

/**
 * The problem text, split by reader.
 *
 * Each failed item is a line of the form `"<file>: <technical message>"`.
 * This splits each line into a shortened display name, a plain sentence and
 * the technical message. Presentation logic only; no state.
 */
object SyncProblems {
    /** Parses one problem line. */
    fun of(line: String): Problem {
        // Because of i > 0, a line that has no separator, or that starts with ": ", keeps the
        // whole line as technical text and gets an empty file name.
        val i = line.indexOf(": ")
        val tech = if (i > 0) line.substring(i + 2) else line
        // For example, "a/b/c.txt: EACCES" gives file "c.txt", technical "EACCES", plain
        // "LibreSync isn't allowed to write there.".
        return Problem(
            file = if (i > 0) line.substring(0, i).substringAfterLast('/') else "",
            plain = plain(tech),
            technical = tech,
        )
    }

    data class Problem(
        /** Last path segment of the file. */
        val file: String,
        /** The calm sentence. */
        val plain: String,
        /** The technical message after the file name. */
        val technical: String,
    )

    /** Every real problem line, trailing "…and N more" markers excluded. */
    fun list(error: String?): List<Problem> =
        error?.lines()?.map { it.trim() }
            ?.filter { it.isNotEmpty() && !MORE.matches(it) }
            ?.map(::of)
            .orEmpty()

    /** The count, including any "…and N more". */
    fun count(error: String?): Int {
        val lines = error?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return 0
        // Only the first marker counts, and a number that fails toIntOrNull is skipped; three
        // lines plus "…and 5 more" give 8.
        val more = lines.firstNotNullOfOrNull { MORE.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() } ?: 0
        return lines.count { !MORE.matches(it) } + more
    }

    /**
     * The generic sentence for a technical line. Unknown input falls through
     * to the default.
     */
    fun plain(t: String): String {
        val s = t.lowercase()
        // The checks run in order and the first match wins, so "412 precondition" is reported as a
        // server-side change before the generic 5xx rule could apply.
        return when {
            "ebadf" in s || "write failed" in s || "cannot finish" in s ||
                "cannot replace" in s -> "Couldn't save it on this phone. It's tried again next time."
            "enospc" in s || "no space" in s || "nearly full" in s -> "This phone is full."
            "eacces" in s || "permission denied" in s || "eperm" in s -> "LibreSync isn't allowed to write there."
            "incomplete" in s || "will carry on" in s -> "The download was cut off. It carries on next time."
            "412" in s || "precondition" in s -> "It changed on the server meanwhile. It's tried again next time."
            "missing on server" in s || "404" in s -> "It's no longer on the server."
            "missing locally" in s -> "It's no longer on this phone."
            "507" in s || "quota" in s || "insufficient storage" in s -> "The server is full."
            "timeout" in s || "timed out" in s || "connection" in s ||
                "reset" in s || "unreachable" in s -> "The connection dropped. It's tried again next time."
            "401" in s || "403" in s -> "The server didn't allow it."
            // The word boundaries only match a standalone three-digit 5xx code; 507 never gets
            // this far because an earlier check catches it as "The server is full.".
            Regex("\\b5\\d\\d\\b").containsMatchIn(s) ->
                "The server had a problem. It's tried again next time."
            else -> "Couldn't sync it. It's tried again next time."
        }
    }

    /**
     * The match uses the ellipsis character, and matches needs the whole trimmed line to be the
     * marker, so a line only containing it is not dropped.
     */
    private val MORE = Regex("""…and (\d+) more""")
}
