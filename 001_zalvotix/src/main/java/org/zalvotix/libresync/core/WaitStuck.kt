/*
 * Classifies a phase as stuck once its elapsed milliseconds reach a threshold.
 */
package org.zalvotix.libresync.core

// After 8 seconds in the same phase the state counts as stuck.
object WaitStuck {
    const val AFTER_MS = 8_000L

    /** True once [sinceMs] is at least [AFTER_MS] before [nowMs]. */
    fun stuck(sinceMs: Long, nowMs: Long): Boolean = nowMs - sinceMs >= AFTER_MS
}
