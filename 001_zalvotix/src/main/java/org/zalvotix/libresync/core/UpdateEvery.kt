/*
 * Maps a stored key to a check interval, and due decides when a check is needed. For DAY,
 * last=1000 and now=86_401_000 differ by exactly 86_400_000, so a check is due. A missing last
 * check or a clock that went backwards also makes it due.
 */
package org.zalvotix.libresync.core

/** How often to check for an update on your own. */
enum class UpdateEvery(val key: String, val label: String, val ms: Long) {
    OPEN("open", "Every time I open the app", 0L),
    DAY("day", "Once a day", 86_400_000L),
    WEEK("week", "Once a week", 7 * 86_400_000L),
    NEVER("never", "Never (I'll check myself)", Long.MAX_VALUE);

    /** Whether a check is due — pure so it can be tested. */
    fun due(last: Long, now: Long): Boolean = when (this) {
        // On open means every open, regardless of the last check.
        OPEN -> true
        NEVER -> false
        else -> last <= 0L || now < last || now - last >= ms
    }

    companion object {
        /**
         * A null or unrecognised key gives null, so callers choose their own default.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key }
    }
}
