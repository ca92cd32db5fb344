package org.zalvotix.libresync.auth

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** Turns whatever the user typed (or a connect link) into a normalized base URL. */
object ServerAddress {
    /** Returns null if it cannot be interpreted as a servers address */
    fun parse(raw: String): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        if (s.startsWith("libresync:", ignoreCase = true)) {
            // A link without a non-empty server parameter rejects the whole input.
            s = fromConnectLink(s) ?: return null
        }
        if (!s.contains("://")) s = "https://$s"

        val uri = try { URI(s) } catch (e: Exception) { return null }
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host ?: return null
        if (host.isBlank() || host.contains(' ')) return null

        // URI reports -1 when no port is given, so the port is omitted then.
        val port = if (uri.port > 0) ":${uri.port}" else ""
        val path = basePath(uri.rawPath ?: "")
        return "$scheme://${host.lowercase()}$port$path"
    }

    /** libresync://connect?server=... (URL-encoded). */
    private fun fromConnectLink(link: String): String? {
        val q = link.substringAfter('?', missingDelimiterValue = "")
        for (part in q.split('&')) {
            val k = part.substringBefore('=')
            // A broken percent escape makes the link unreadable, so it gives null too.
            if (k == "server") return runCatching { URLDecoder.decode(part.substringAfter('=', missingDelimiterValue = ""), "UTF-8") }
                .getOrNull()?.trim()?.ifEmpty { null }
        }
        return null
    }

    /** Keep only a subdirectory install prefix, drop Nextcloud endpoint suffixes. */
    private fun basePath(path: String): String {
        var p = path
        val markers = listOf("/index.php", "/remote.php", "/ocs/", "/apps/", "/login", "/status.php", "/.well-known")
        for (m in markers) {
            val i = p.indexOf(m)
            // Each marker cuts at its first occurrence, so /nc/index.php/apps/x reduces to /nc.
            if (i >= 0) p = p.substring(0, i)
        }
        return p.trimEnd('/')
    }

    fun connectLink(server: String): String =
        "libresync://connect?server=${URLEncoder.encode(server, "UTF-8")}"
}
