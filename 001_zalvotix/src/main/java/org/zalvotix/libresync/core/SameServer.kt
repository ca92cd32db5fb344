/*
 * Finds the known entry for a connection: a non-blank server id matching an entry wins outright;
 * otherwise the address's normalized host is compared with each entry's server and addresses.
 */
package org.zalvotix.libresync.core

/** Recognizes the same server by its stable id, or else by host regardless of scheme, port,
 *  path, login or trailing dot. */
object SameServer {
    data class Known(
        val id: String,
        val serverId: String?,
        val server: String,
        val addresses: List<String> = emptyList(),
    )

    fun match(known: List<Known>, serverId: String?, address: String): Known? {
        val stable = serverId?.takeIf { it.isNotBlank() }
        if (stable != null) {
            known.firstOrNull { it.serverId == stable }?.let { return it }
        }
        /**
         * A blank or hostless address gives no match once the id lookup has failed.
         */
        val host = host(address) ?: return null
        return known.firstOrNull { candidate ->
            val candidateId = candidate.serverId?.takeIf { it.isNotBlank() }
            // A shared host is refused when both sides carry differing ids, such as "a" versus
            // "b".
            val hostBelongsToDifferentServer =
                stable != null && candidateId != null && candidateId != stable
            !hostBelongsToDifferentServer &&
                (candidate.addresses + candidate.server).any { host(it) == host }
        }
    }

    fun host(address: String?): String? {
        val value = address?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val withoutUser = value.substringAfter("://").substringBefore('/')
            .substringBefore('?').substringBefore('#').substringAfterLast('@')
        // A bracketed IPv6 literal keeps its colons, because only the text inside the brackets is
        // taken.
        val host = if (withoutUser.startsWith("[")) {
            withoutUser.substringAfter('[').substringBefore(']')
        } else {
            withoutUser.substringBefore(':')
        }
        return host.trimEnd('.').lowercase().takeIf { it.isNotEmpty() }
    }
}
