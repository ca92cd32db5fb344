/*
 * Lists the background check cadences, each with a period in minutes and a label, and works out
 * when a portal's next periodic check is due.
 */
package org.zalvotix.libresync.core

/**
 * How often to check a portal in the background. MANUAL (null minutes)
 * turns the periodic checks off; [label] describes each choice.
 */
enum class CheckEvery(val minutes: Long?, val label: String) {
    MIN_15(15, "Every 15 min"),
    MIN_30(30, "Every 30 min"),
    HOUR_1(60, "Every hour"),
    HOURS_3(180, "Every 3 hours"),
    HOURS_6(360, "Every 6 hours"),
    DAILY(1440, "Once a day"),
    MANUAL(null, "Only when I tap Sync");

    /**
     * HOUR_1 gives 3,600,000 ms, and MANUAL gives null.
     */
    val periodMs: Long? get() = minutes?.times(60_000)

    companion object {
        val DEFAULT = HOUR_1

        // An unknown or null name falls back to DEFAULT, so hourly checks apply.
        fun parse(name: String?): CheckEvery =
            values().firstOrNull { it.name == name } ?: DEFAULT

        /**
         * The next due time for a per-portal cadence clock: null for MANUAL;
         * one period from now when it never ran; otherwise one period after
         * the last run, or a minute from now if that time has already passed.
         */
        fun nextMs(every: CheckEvery, lastMs: Long, nowMs: Long): Long? {
            val period = every.periodMs ?: return null
            // Any zero or negative lastMs counts as never run.
            if (lastMs <= 0) return nowMs + period
            val next = lastMs + period
            // Example with HOUR_1: a last run at 1,000,000 with now at 2,000,000 gives 4,600,000.
            // With now at 5,000,000 that time has passed, so the result is 5,060,000.
            return if (next < nowMs) nowMs + 60_000L else next
        }
    }
}
