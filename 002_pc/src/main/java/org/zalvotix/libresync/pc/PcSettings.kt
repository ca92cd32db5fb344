package org.zalvotix.libresync.pc

import org.zalvotix.libresync.core.FilesAtOnce

/**
 * User-tunable knobs.
 */
data class PcSettings(
    val autostart: Boolean = true,
    val instant: Boolean = true,
    val notify: Boolean = true,
    val parallel: Int = FilesAtOnce.DEFAULT,
    /** UI palette. */
    val theme: String = "ocean",
    /** Backdrop style. */
    val background: String = "none",
    /** Update-check period; null means off. */
    val checkEvery: String? = null,
)
