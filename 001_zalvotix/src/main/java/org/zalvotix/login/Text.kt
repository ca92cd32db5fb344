/*
 * Turns untrusted short text into a single-line, length-capped string by filtering characters one
 * at a time.
 */
package org.zalvotix.login

/** Cleans a short name from anywhere: drops control characters, format
 *  marks (bidi overrides etc.) and line/paragraph separators, collapses
 *  runs of spaces, trims and caps the length. */
object Text {

    fun clean(s: String?, max: Int): String {
        if (s == null) return ""
        val out = StringBuilder()
        for (c in s) {
            val t = Character.getType(c)
            // Tabs and newlines are ISO controls, so they are removed outright rather than turned
            // into spaces.
            val bad = Character.isISOControl(c) ||
                    t == Character.FORMAT.toInt() ||   // bidi overrides etc.
                    t == Character.LINE_SEPARATOR.toInt() ||
                    t == Character.PARAGRAPH_SEPARATOR.toInt()
            if (!bad) out.append(c)
        }
        return out.toString().replace(Regex(" {2,}"), " ").trim().take(max)
    }

    const val NAME_MAX = 60
    const val PERSON_MAX = 40
    const val ADDRESS_MAX = 120
}
