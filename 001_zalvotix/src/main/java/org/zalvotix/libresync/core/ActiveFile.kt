/*
 * Holds one in-flight transfer's path, byte counts and direction, and derives a display name and a
 * clamped progress fraction from them.
 */
package org.zalvotix.libresync.core

/**
 * A file whose bytes are moving right now, one row in the transfer sheet.
 * [done]/[size] drive the per-file bar; a zero size leaves the bar at
 * zero rather than dividing by nothing. [upload] picks the arrow: true for a
 * phone→server copy, false for server→phone.
 */
data class ActiveFile(
    val path: String,
    val done: Long,
    val size: Long,
    val upload: Boolean,
) {
    val name: String get() = path.substringAfterLast('/')
    /**
     * Clamping holds an overshoot at full, so 150 done of 100 gives 1.0.
     */
    val fraction: Float get() = if (size > 0) (done.toFloat() / size).coerceIn(0f, 1f) else 0f
}
