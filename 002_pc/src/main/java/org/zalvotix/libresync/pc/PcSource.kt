/*
 * Holds one synced account as immutable data: server and user identity, DAV endpoints, addresses,
 * pins and the local folder. The link state and the account kind are plain strings that default to
 * the companion constants, and the push fields start empty, unsent and not live.
 */
package org.zalvotix.libresync.pc

import org.zalvotix.libresync.core.LpAddress

/** One ZalvoTix account the PC syncs with. */
data class PcSource(
    val id: String, val serverId: String, val serverName: String, val person: String,
    val username: String, val keyUser: String, val api: String, val dav: String,
    val primaryDav: String?, val addresses: List<LpAddress>, val pins: Set<String>,
    val folder: String,
    /** "connected" | "disconnected" | "removed". */
    val link: String = CONNECTED,
    val pushTopic: String? = null,
    val pushSent: String? = null,
    val pushSentAt: Long = 0L,
    val pushLive: Boolean = false,
    val pushAddresses: List<String> = emptyList(),
    /** "zalvotix" or "cloud". */
    val kind: String = ZALVOTIX,
    val addedFrom: String? = null,
    val product: String? = null,
    val box: String? = null,
) {
    /**
     * True only when kind is exactly "cloud"; any other string counts as a ZalvoTix account.
     */
    val isCloud: Boolean get() = kind == CLOUD

    companion object {
        const val ZALVOTIX = "zalvotix"
        const val CLOUD = "cloud"
        const val CONNECTED = "connected"
        const val DISCONNECTED = "disconnected"
        const val REMOVED = "removed"
    }
}
