/*
 * Validates relative paths: ok splits on '/' and every piece must pass nameOk, so a leading,
 * trailing or doubled slash fails as an empty segment.
 */
package org.zalvotix.libresync.core

/** Checks relative paths. Rejected: empty, absolute, empty segments, "." / "..",
 *  and NUL characters. */
object SafePath {
    fun ok(path: String): Boolean =
        path.isNotEmpty() && path.split('/').all(::nameOk)

    /** One segment of a [ok] path: non-empty, not "." or "..", no slash or NUL. */
    fun nameOk(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            '/' !in name && '\u0000' !in name
}
