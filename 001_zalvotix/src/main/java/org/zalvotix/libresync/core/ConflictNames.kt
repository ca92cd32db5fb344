/*
 * Finds the first conflict-copy name that [taken] rejects, trying the plain stamp first and then
 * counters from 2 upward.
 */
package org.zalvotix.libresync.core

/**
 * Conflict-copy naming: the stamp, and from the second try on a counter, go before the extension,
 * e.g. `a (conflict <stamp>).txt`, then `a (conflict <stamp>) 2.txt`. [taken] tells whether a
 * candidate name is already in use.
 */
object ConflictNames {
    fun make(path: String, stamp: String, taken: (String) -> Boolean): String {
        val slash = path.lastIndexOf('/')
        val dir = if (slash >= 0) path.substring(0, slash + 1) else ""
        val name = path.substring(slash + 1)
        val dot = name.lastIndexOf('.')
        // Only a dot after the first character splits off an extension. For example, `.env`
        // becomes `.env (conflict s)`, and `a.tar.gz` becomes `a.tar (conflict s).gz`.
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 0
        while (true) {
            // Once n reaches 1, the counter shows 2, so the numbered copies start at 2. The loop
            // ends only when [taken] returns false.
            val suffix = if (n == 0) " (conflict $stamp)" else " (conflict $stamp) ${n + 1}"
            val candidate = "$dir$base$suffix$ext"
            if (!taken(candidate)) return candidate
            n++
        }
    }
}
