/*
 * Holds a time-ordered deque of (time, cumulative bytes) samples and computes speed from its
 * oldest and newest entries; calls are synchronized.
 */
package org.zalvotix.libresync.core

/**
 * Moving-average transfer speed. Feed it (nowMs, cumulativeMovedBytes) as
 * samples land; it answers the bytes per second over the recent window.
 * Samples closer than 200 ms to the last one replace it.
 */
class SpeedMeter(private val windowMs: Long = 8_000) {
    private val samples = ArrayDeque<Pair<Long, Long>>()

    @Synchronized
    fun sample(nowMs: Long, moved: Long): Long {
        // A drop in the cumulative count means a brand-new pass.
        if (samples.isNotEmpty() && moved < samples.last().second) samples.clear()
        if (samples.isNotEmpty() && nowMs - samples.last().first < 200) {
            samples[samples.size - 1] = samples.last().first to moved
        } else {
            samples.addLast(nowMs to moved)
        }
        // At least two samples are always kept, so a long gap still yields a rate.
        while (samples.size > 2 && nowMs - samples.first().first > windowMs) samples.removeFirst()
        val span = samples.last().first - samples.first().first
        // Spans under one second report 0. Example: (0 ms, 0) and (2000 ms, 4000) give 2000 B/s.
        return if (span < 1_000) 0 else (samples.last().second - samples.first().second) * 1000 / span
    }

    @Synchronized
    fun reset() {
        samples.clear()
    }
}
