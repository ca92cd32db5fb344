package org.zalvotix.libresync.core

/**
 * How many files move at once. This file is just the allowed choices and the default.
 */
object FilesAtOnce {
    /** The allowed choices. */
    val CHOICES = listOf(1, 2, 4, 8)

    /** The value used when nothing else is chosen. */
    const val DEFAULT = 4

    /** Keep only an allowed value - anything else falls back to the default. */
    fun clean(n: Int): Int = if (n in CHOICES) n else DEFAULT
}
