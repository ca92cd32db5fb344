package org.zalvotix.libresync.pc

/**
 * User-tunable knobs.
 */
data class PcSettings(
    val autostart: Boolean = true,
    val instant: Boolean = true,
    val notify: Boolean = true,
    val parallel: Int = 4,
    /** UI palette. */
    val theme: String = "ocean",
    /** Backdrop style. */
    val background: String = "none",
    /** Update-check period; null means off. */
    val checkEvery: String? = null,
)
