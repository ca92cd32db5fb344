/*
 * Turns sync facts into a title and a text line. Past three folders, only the first two names are
 * shown, and the title is picked by a fixed priority running from syncing down to up to date.
 */
package org.zalvotix.libresync.core

/**
 * Builds the title and text of the sync status line.
 */
object ShadeStatus {

    /** Why a pass is waiting. */
    enum class Waiting { AWAY, UNREACHABLE, NOT_PRIVATE }

    /**
     * The status line.
     *
     *  - syncing      a pass is running
     *  - folders      folder names
     *  - problems     folders that met a snag, `> 0` asks for a look
     *  - waiting      why the pass is waiting, `null` for none
     *  - lastSyncMs   when a pass last finished, `<= 0` for never
     */
    fun line(
        syncing: Boolean,
        folders: List<String>,
        problems: Int,
        waiting: Waiting?,
        lastSyncMs: Long,
    ): Line {
        val text = when {
            // No folders gives an empty text.
            folders.isEmpty() -> ""
            folders.size <= 3 -> folders.joinToString(", ")
            else -> "${folders.take(2).joinToString(", ")} and ${folders.size - 2} more"
        }
        // Earlier branches win: a running pass hides problems, and problems hide any waiting
        // reason.
        val title = when {
            syncing -> "Syncing"
            problems > 0 ->
                if (problems == 1) "1 folder needs a look" else "$problems folders need a look"
            waiting == Waiting.NOT_PRIVATE -> "Waiting for your OK"
            waiting == Waiting.AWAY -> "Waiting to be home"
            waiting == Waiting.UNREACHABLE -> "Server not reached"
            lastSyncMs <= 0L -> "Not synced yet"
            else -> "Up to date"
        }
        // A connection that isn't private replaces the folder names
        val sub = if (waiting == Waiting.NOT_PRIVATE && !syncing)
            "The connection isn't private. Open LibreSync to allow it." else text
        // While syncing, the folder text is kept even if the connection isn't private.
        return Line(title, sub)
    }

    /** The title and text of the status line. */
    data class Line(val title: String, val text: String)
}
