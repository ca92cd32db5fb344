/*
 * Explains why a scheduled sync is not happening and flags syncs large enough to mention. evaluate
 * checks Wi-Fi, then charging, then the gap since the last run, and reports only the first that
 * applies.
 */
package org.zalvotix.libresync.core

object HeldBack {
    /** Why nothing is happening. */
    enum class Reason { NONE, WAITING_FOR_WIFI, WAITING_FOR_CHARGING, HELD_BY_PHONE }

    /** `lastRunAgeMs` is how long since a sync last ran. A gap of more than three periods counts as the
     * phone holding the sync back. */
    fun evaluate(
        lastRunAgeMs: Long,
        periodMs: Long,
        wifiOnly: Boolean,
        onWifi: Boolean,
        chargingOnly: Boolean,
        charging: Boolean,
    ): Reason = when {
        // With both Wi-Fi and charging unmet, Wi-Fi is reported.
        wifiOnly && !onWifi -> Reason.WAITING_FOR_WIFI
        chargingOnly && !charging -> Reason.WAITING_FOR_CHARGING
        // With a 15-minute period, more than 45 minutes since the last run counts as held back.
        lastRunAgeMs > 3 * periodMs -> Reason.HELD_BY_PHONE
        else -> Reason.NONE
    }

    /** More than twenty files or more than 50 MB. */
    fun isBigSync(files: Int, bytes: Long): Boolean = files > 20 || bytes > 50L * 1024 * 1024
}
