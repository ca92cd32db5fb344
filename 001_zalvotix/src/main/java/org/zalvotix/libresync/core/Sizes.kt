/*
 * Formats a byte count by dividing by 1024 until the value is below 1024 or the unit reaches TB.
 */
package org.zalvotix.libresync.core

import java.util.Locale

/** byte counts → human ("12 MB") */
object Sizes {
    fun human(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var v = bytes / 1024.0
        var i = 0
        while (v >= 1024 && i < units.size - 1) {
            v /= 1024
            i++
        }
        // KB values and values of 100 or more get no decimals: 1536 gives "2 KB", while 1.5 ×
        // 1024² gives "1.5 MB".
        return if (v >= 100 || i == 0) String.format(Locale.US, "%.0f %s", v, units[i])
        else String.format(Locale.US, "%.1f %s", v, units[i])
    }
}
