package org.zalvotix.libresync.core

/** A ZalvoTix server's discovery info. */
data class LpDiscovery(
    val serverName: String,
    val serverId: String,
    val pair: Boolean,
    val sso: LpSso?,
    val api: String,
)
