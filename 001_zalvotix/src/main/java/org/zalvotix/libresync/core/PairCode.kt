/*
 * Checks and formats a fixed-length pairing code built only from an alphabet that avoids easily
 * confused characters.
 */
package org.zalvotix.libresync.core

/**
 * A code read on one screen and typed on the other.
 *
 * The code is 26 characters from [ALPHABET], which leaves out the characters
 * easily read wrong: no 0/O, no 1/I.
 */
object PairCode {

    /** Characters the code is built from, and the only ones it may contain. */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Number of characters in a code. */
    const val LENGTH = 26

    /** Upper-cases the input and drops whitespace, dashes and dots; null if it is not a valid code. */
    fun normalize(raw: String?): String? {
        // A null input yields null. Lower-case input and separators are accepted, so
        // "abcd-efgh..." becomes "ABCDEFGH...".
        val s = raw?.uppercase()?.filterNot { it.isWhitespace() || it == '-' || it == '.' } ?: return null
        if (s.length != LENGTH) return null
        // This check runs after uppercasing, so a typed "o" becomes "O" and is rejected.
        if (s.any { it !in ALPHABET }) return null
        return s
    }

    /** Groups of four joined by dashes: easier to check at a glance than one block. */
    fun show(code: String) = code.chunked(4).joinToString("-")
}
