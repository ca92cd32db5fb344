/*
 * Turns login autostart on or off by deleting or writing a desktop entry that hides the launcher.
 * It reports the state by reading that file back.
 */
package org.zalvotix.libresync.pc

import java.io.File

// Autostart is an XDG desktop entry at paths.autostartFile.
// Enabled = no entry file; disabled = an entry with Hidden=true.
object Autostart {
    private val ENTRY = """
        [Desktop Entry]
        Type=Application
        Name=LibreSync
        Exec=/opt/libresync/bin/libresync --background
        Hidden=true
        """.trimIndent() + "\n"

    fun set(paths: PcPaths, on: Boolean) {
        val f = paths.autostartFile
        if (on) {                 // enabling = remove the hiding entry
            f.delete(); return
        }
        // Disabling creates the parent directory first, and writeText replaces any earlier entry,
        // so repeated calls leave exactly one entry.
        f.parentFile.mkdirs(); f.writeText(ENTRY)
    }

    fun isOn(paths: PcPaths): Boolean =
        // on unless some line reads Hidden=true; a missing file counts as on
        paths.autostartFile.readTextOrNull().orEmpty()
            .lines().none { it.trim() == "Hidden=true" }

    /**
     * Any read failure, a missing file included, gives null, which isOn counts as on.
     */
    private fun File.readTextOrNull(): String? = runCatching { readText() }.getOrNull()
}
