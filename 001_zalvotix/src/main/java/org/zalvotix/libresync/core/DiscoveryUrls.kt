/*
 * Turns a typed server address into the origins to try for discovery, and rebuilds a file server
 * url from a chosen origin. Both run the input through [ServerAddress.parse] and cut the result
 * down to scheme and host with [originOf].
 */
package org.zalvotix.libresync.core

import org.zalvotix.libresync.auth.ServerAddress

/**
 * Discovery origins for one typed server, best candidate first: https gets an http fallback only
 * when no scheme was typed. Empty if the address cannot be parsed.
 */
object DiscoveryUrls {

    fun candidates(typed: String): List<String> {
        val raw = typed.trim()
        val parsed = ServerAddress.parse(raw) ?: return emptyList()
        val origin = originOf(parsed)
        // A `libresync:` prefix counts as a typed scheme, just as `://` does.
        val explicitScheme = raw.contains("://") || raw.startsWith("libresync:", ignoreCase = true)
        return if (explicitScheme || !origin.startsWith("https://")) listOf(origin)
        else listOf(origin, "http://" + origin.removePrefix("https://"))
    }

    /**
     * The file server address for [origin], keeping whatever path the typed address carries; the
     * bare [origin] if the typed address cannot be parsed.
     */
    fun fileServer(origin: String, typed: String): String {
        val parsed = ServerAddress.parse(typed.trim()) ?: return origin
        return origin + parsed.removePrefix(originOf(parsed))
    }

    private fun originOf(url: String): String {
        val scheme = url.substringBefore("://")
        val rest = url.substringAfter("://")
        // Everything up to the first slash after the scheme is kept, so the path and anything
        // after it are dropped.
        return scheme + "://" + rest.substringBefore('/')
    }

    /** The well-known discovery url of one base (`<base>/.well-known/libresync`). */
    fun wellKnown(base: String): String = base.trimEnd('/') + "/.well-known/libresync"
}
