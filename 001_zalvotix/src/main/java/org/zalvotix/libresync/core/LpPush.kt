package org.zalvotix.libresync.core

/** The server's push channel: whether it is live and the addresses it listens at. */
data class LpPush(
    val live: Boolean,
    val addresses: List<String>,
)
