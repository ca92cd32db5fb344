package org.zalvotix.libresync.core

/** One way to reach this server. */
data class LpAddress(
    val url: String,
    val dav: String?,
    val where: Where,
    /** Optional API host; null when not given. */
    val api: String? = null,
)
