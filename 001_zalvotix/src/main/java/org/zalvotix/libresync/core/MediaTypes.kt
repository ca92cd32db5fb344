package org.zalvotix.libresync.core

import java.net.URLConnection

/** File extensions and MIME types, taken from a path's last name. */
object MediaTypes {
    /** The lower-case extension of the path's last name, or "" when it has none. */
    fun extension(path: String): String {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot <= 0 || dot == name.length - 1) "" else name.substring(dot + 1).lowercase()
    }

    /** The MIME type the path's extension names; application/octet-stream when unknown. */
    fun mimeType(path: String): String =
        URLConnection.guessContentTypeFromName(path.substringAfterLast('/').lowercase())
            ?: extras[extension(path)] ?: "application/octet-stream"

    private val extras = mapOf(
        "mp4" to "video/mp4", "mov" to "video/quicktime", "mkv" to "video/x-matroska",
        "webm" to "video/webm", "avi" to "video/x-msvideo", "mp3" to "audio/mpeg",
        "flac" to "audio/flac", "ogg" to "audio/ogg", "webp" to "image/webp",
    )
}
