/*
 * Decodes standard Base64 by shifting 6-bit values into a buffer and emitting a byte whenever 8
 * bits are pending.
 */
package org.zalvotix.push

import java.io.ByteArrayOutputStream

/** Minimal standard-Base64 decoder; returns null on malformed input. */
internal object Base64Lite {
    private const val A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(s: String): ByteArray? {
        val clean = s.filterNot { it.isWhitespace() }.trimEnd('=')
        // One leftover character holds only 6 bits, too few for a byte, so such lengths fail.
        if (clean.length % 4 == 1) return null
        val out = ByteArrayOutputStream(clean.length * 3 / 4)
        var buf = 0; var bits = 0
        for (c in clean) {
            val v = A.indexOf(c); if (v < 0) return null
            buf = (buf shl 6) or v; bits += 6
            if (bits >= 8) { bits -= 8; out.write((buf shr bits) and 0xFF) }
        }
        return out.toByteArray()
    }
}
