/*
 * Turns a pairing link into a server, a normalized code and an optional fingerprint, returning
 * null whenever the prefix, server or code is unusable. parse splits the query itself and decodes
 * each value. It then passes the server to ServerAddress.parse and the code to PairCode.normalize,
 * and a null from either rejects the whole link.
 */
package org.zalvotix.libresync.core

import java.net.URLDecoder
import java.util.Locale
import org.zalvotix.libresync.auth.ServerAddress

/**
 * Parses a pairing link: libresync://pair?server=...&code=...&fp=...
 */
data class PairLink(val server: String, val code: String, val fingerprint: String?) {

    /** Shows only the server; the code and fingerprint stay out. */
    override fun toString(): String = "PairLink(server=$server)"

    companion object {
        fun parse(text: String?): PairLink? {
            // Null input returns null, and surrounding whitespace is ignored before the prefix
            // check.
            val raw = text?.trim() ?: return null
            if (!raw.startsWith("libresync://pair", ignoreCase = true)) return null

            // Read the query by hand; a value that fails to decode becomes empty.
            val params = HashMap<String, String>()
            // With no '?', the query is empty and split yields one empty string, which the next
            // line skips.
            raw.substringAfter('?', "").split("&").forEach { pair ->
                if (pair.isEmpty()) return@forEach
                // A pair without '=' uses the whole pair as its key and gets an empty value.
                val key = pair.substringBefore('=')
                val value = try {
                    URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8").trim()
                } catch (e: Exception) {
                    ""
                }
                // A repeated key keeps its last value.
                params[key] = value
            }

            val serverRaw = params["server"] ?: return null
            val server = ServerAddress.parse(serverRaw) ?: return null
            val code = PairCode.normalize(params["code"]) ?: return null
            // "AB:CD…" becomes "abcd…" and is kept only if exactly 64 hex digits remain; otherwise
            // fp is null but the link still parses.
            val fp = params["fp"]?.lowercase(Locale.ROOT)?.replace(":", "")
                ?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
            return PairLink(server, code, fp)
        }
    }
}
