package org.zalvotix.cloudsignin

import java.net.URI

/** Addresses of cloud file apps: which apps serve files, where to reach them, their web origins. */
object CloudAddresses {
    /** Nextcloud and ownCloud apps serve files. */
    fun isFileApp(app: String): Boolean = app.startsWith("nextcloud") || app.startsWith("owncloud")

    /** The address, then a distinct vpn address; blank ones are left out. */
    fun candidates(address: String?, vpnAddress: String?): List<String> =
        listOfNotNull(address, vpnAddress).map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }

    /**
     * The login page to open: a flow started at [startedAt] is opened on [own], the address the
     * person uses for the app, when the server named [startedAt]'s origin.
     */
    fun browserLoginUrl(loginUrl: String, startedAt: String, own: String?): String {
        val from = origin(loginUrl) ?: return loginUrl
        val to = origin(own) ?: return loginUrl
        if (from != origin(startedAt) || from == to) return loginUrl
        return to + loginUrl.trim().substring(from.length)
    }

    /** scheme://host[:port] in lower case, without the scheme's default port; null when unreadable. */
    fun origin(url: String?): String? {
        val text = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val u = runCatching { URI(if ("://" in text) text else "https://$text") }.getOrNull() ?: return null
        val scheme = u.scheme?.lowercase() ?: return null
        val host = u.host?.lowercase() ?: return null
        val port = u.port.takeIf { it != -1 && !(scheme == "https" && it == 443) && !(scheme == "http" && it == 80) }
        return "$scheme://$host" + (port?.let { ":$it" } ?: "")
    }
}
