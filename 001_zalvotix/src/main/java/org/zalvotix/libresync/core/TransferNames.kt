/*
 * Derives names and ids for transfers from SHA-256 hex digests, so the same inputs always give the
 * same result. uploadTemp places a hidden, hashed temporary name beside the target file, and
 * isTemp recognises those names as well as local part files. Both depend on the same marker
 * strings, so changing one means checking the other.
 */
package org.zalvotix.libresync.core

import java.security.MessageDigest

/**
 * Pure helpers for transfer mechanics, free of Android and HTTP so they are
 * testable with plain JUnit.
 */
object TransferNames {

    private const val UP_MARK = ".libresync-up-"
    private const val LOCAL_PART = ".libresync-part"

    /**
     * The temporary name an upload is written to. Hidden (dotfile) and
     * deterministic in (path, key), so the same upload always gets the
     * same name.
     */
    fun uploadTemp(path: String, key: String): String {
        val dir = path.substringBeforeLast('/', missingDelimiterValue = "")
        val name = path.substringAfterLast('/')
        // For example, "docs/a.txt" becomes "docs/.a.txt.libresync-up-" plus 12 hex chars plus
        // ".part". A path with no slash gives the bare name.
        val tmp = ".$name$UP_MARK${shortHash("$path\n$key")}.part"
        return if (dir.isEmpty()) tmp else "$dir/$tmp"
    }

    /** Whether a path is one of our own temporary transfer files. */
    fun isTemp(path: String): Boolean {
        val name = path.substringAfterLast('/')
        return name.endsWith(LOCAL_PART) ||
            (name.startsWith(".") && name.contains(UP_MARK) && name.endsWith(".part"))
    }

    /** The id every chunk of one upload shares. */
    fun chunkUploadId(path: String, length: Long, key: String): String =
        "libresync-" + sha256("$path\n$length\n$key").take(32)

    /** A short, stable token derived from a string, safe inside a filename. */
    fun shortHash(s: String): String = sha256(s).take(12)

    /**
     * This yields 64 lowercase hex chars, so shortHash and chunkUploadId take prefixes of it.
     */
    fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

}
