/*
 * Builds the progress line shown during a transfer from the speed, the files left and an estimated
 * time. Any part with no value is dropped.
 */
package org.zalvotix.libresync.core

/**
 * Arithmetic and wording for the "how long" estimate beside the running speed.
 */
object Progress {

    /** Bytes/second as "2.4 MB/s", or "" when there is no reading yet. */
    fun speed(bytesPerSec: Long): String =
        if (bytesPerSec <= 0) "" else "${Sizes.human(bytesPerSec)}/s"

    /** Whole seconds to move [bytesLeft] at [bytesPerSec]; null when unknowable. */
    fun secondsLeft(bytesLeft: Long, bytesPerSec: Long): Long? {
        // Rounds up: 1000 bytes at 300 bytes/s gives (1000 + 299) / 300 = 4 seconds.
        if (bytesPerSec <= 0 || bytesLeft <= 0) return null
        // Round up: "0 min left" while bytes remain is the one wrong answer.
        return (bytesLeft + bytesPerSec - 1) / bytesPerSec
    }

    /** A person's worth of it: "about 4 min left", "about 2 h left". "" when unknown. */
    fun timeLeft(seconds: Long?): String {
        if (seconds == null) return ""
        if (seconds < 60) return "less than a minute left"
        // Rounds to the nearest minute: 89 s gives 1 min and 90 s gives 2 min.
        val m = (seconds + 30) / 60
        return when {
            m < 60 -> "about $m min left"
            // 120 min gives "about 2 h left"; 150 min gives "about 2 h 30 min left".
            m % 60 == 0L -> "about ${m / 60} h left"
            else -> "about ${m / 60} h ${m % 60} min left"
        }
    }

    fun filesLeft(n: Int): String = if (n == 1) "1 file left" else "$n files left"

    /** The whole line: "1.1 MB/s · 3 files left · about 4 min left", parts that exist. */
    fun line(filesLeft: Int, bytesLeft: Long, bytesPerSec: Long): String =
        listOf(
            speed(bytesPerSec),
            if (filesLeft > 0) Progress.filesLeft(filesLeft) else "",
            timeLeft(secondsLeft(bytesLeft, bytesPerSec)),
        ).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
}
