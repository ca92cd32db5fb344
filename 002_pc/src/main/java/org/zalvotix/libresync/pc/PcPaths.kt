/*
 * Works out where the sync tool keeps its config, keys, per-pair state, transfers, log and
 * autostart entry. Each XDG variable is used only when it holds an absolute path; otherwise the
 * path falls back under home. The properties are getters that rebuild the path from the
 * environment on every read. The companion helpers make owner-only directories and write files
 * through a temp file that is then moved over the target.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Standard Linux locations (XDG).
 *
 *   config  ~/.config/libresync/      libresync.json
 *   data    ~/.local/share/libresync/ keys.json, state/, transfers/
 *   state   ~/.local/state/libresync/ libresync.log
 *   runtime $XDG_RUNTIME_DIR/libresync/
 *   autostart ~/.config/autostart/libresync.desktop
 */
class PcPaths(
    val home: File = File(System.getProperty("user.home")),
    private val env: (String) -> String? = System::getenv,
) {
    private fun xdg(name: String, fallback: String): File {
        val v = env(name)
        // Empty or relative values are ignored, so XDG_DATA_HOME="data" with home /home/a gives
        // /home/a/.local/share.
        return if (!v.isNullOrEmpty() && v.startsWith("/")) File(v) else File(home, fallback)
    }

    val config get() = File(xdg("XDG_CONFIG_HOME", ".config"), "libresync")
    val data get() = File(xdg("XDG_DATA_HOME", ".local/share"), "libresync")
    val state get() = File(xdg("XDG_STATE_HOME", ".local/state"), "libresync")
    /**
     * Unlike the other roots there is no fallback here: an unset or relative variable yields null.
     */
    val runtime: File? get() =
        env("XDG_RUNTIME_DIR")?.takeIf { it.startsWith("/") }?.let { File(it, "libresync") }

    val configFile get() = File(config, "libresync.json")
    val keysFile get() = File(data, "keys.json")
    fun stateFile(pairId: String) = File(data, "state/$pairId.json")
    fun transferDir(pairId: String) = File(data, "transfers/$pairId")
    val logFile get() = File(state, "libresync.log")
    val autostartFile get() = File(xdg("XDG_CONFIG_HOME", ".config"), "autostart/libresync.desktop")

    /** Locale-correct XDG user dir (DOCUMENTS, PICTURES, …) via user-dirs.dirs,
     *  falling back to the English folder name under home. */
    fun userDir(kind: String): File {
        val fallback = when (kind) {
            "PICTURES" -> "Pictures"
            "MUSIC" -> "Music"
            "VIDEOS" -> "Videos"
            else -> "Documents"
        }
        val cfg = File(xdg("XDG_CONFIG_HOME", ".config"), "user-dirs.dirs")
        // A missing or unreadable user-dirs.dirs gives null, which leads to the English fallback.
        val line = cfg.runCatching { readLines() }.getOrNull()
            ?.firstOrNull { it.trim().startsWith("XDG_${kind}_DIR=") }
        val value = line?.substringAfter('=')?.trim()?.trim('"')
            ?.replace("\$HOME", home.path)
            ?.takeIf { it.startsWith("/") && it.trimEnd('/') != home.path.trimEnd('/') }
        return value?.let(::File) ?: File(home, fallback)
    }

    /**
     * Directories live 0700 and secret files 0600.
     */
    companion object {
        fun privateDir(dir: File): File {
            dir.mkdirs()
            // If setting permissions fails, the error is ignored and the directory is returned
            // anyway.
            runCatching { Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------")) }
            return dir
        }

        /**
         * 0600 from byte zero + atomic replace.
         */
        fun writePrivate(f: File, text: String) {
            privateDir(f.parentFile)
            val tmp = File(f.parentFile, ".${f.name}.tmp")
            // A leftover temp file would make createFile throw, so it is removed first.
            tmp.delete()
            try {
                Files.createFile(
                    tmp.toPath(),
                    PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------"),
                    ),
                )
            } catch (_: UnsupportedOperationException) {
                // Non-POSIX filesystem: create without permission attributes.
                Files.createFile(tmp.toPath())
            }
            // Kotlin's toByteArray encodes the text as UTF-8.
            Files.newOutputStream(tmp.toPath()).use { it.write(text.toByteArray()) }
            // ATOMIC_MOVE means readers see either the old or the new content, and the move throws
            // where the filesystem cannot do it atomically.
            Files.move(
                tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
    }
}
