/*
 * Keeps a JSON object on disk that maps each in-progress download key to the server version it
 * began from. The log is loaded once at construction and rewritten whole on each change. started
 * records a version before downloading, resumeFrom compares it with the current listing to pick an
 * offset, and done drops the entry. All public methods synchronize on the instance.
 */
package org.zalvotix.libresync.core

import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * The persistent partial-download log. One entry per file in progress: the server
 * version it was started from, so a resume is only trusted when the server file has
 * not changed since.
 *
 * Deleting it makes the next pass start every partial from byte 0: never corrupt,
 * just slower.
 */
class PartialLog(private val file: File) {

    companion object {
        /** Identifies one server file version: etag (or empty), size and mtime. */
        fun versionOf(r: RemoteEntry): String = "${r.etag ?: ""}|${r.size}|${r.mtime}"
    }

    private val entries = LinkedHashMap<String, String>() // key -> version

    init {
        try {
            if (file.isFile) {
                val o = JSONObject(file.readText())
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    entries[k] = o.getString(k)
                }
            }
        } catch (e: Exception) {
            entries.clear() // an unreadable log means full downloads, never corruption
        }
    }

    /** The offset to resume from: the partial's size when the log vouches for it, else 0. */
    @Synchronized
    fun resumeFrom(key: String, r: RemoteEntry, have: Long): Long {
        // Having 400 of 1000 bytes with a matching version returns 400; having 0 bytes, 1000 or
        // more bytes, or a different version returns 0.
        return if (have > 0 && have < r.size && entries[key] == versionOf(r)) have else 0L
    }

    /** Persist the version being downloaded. */
    @Synchronized
    fun started(key: String, r: RemoteEntry) {
        // Skips the disk write when the same version is already recorded.
        if (entries[key] == versionOf(r)) return
        entries[key] = versionOf(r)
        save()
    }

    @Synchronized
    fun done(key: String) {
        // Writes only when an entry was actually removed.
        if (entries.remove(key) != null) save()
    }

    @Synchronized
    fun keys(): Set<String> = entries.keys.toSet()

    /**
     * Runs only from synchronized methods, so entries cannot change while they are serialized.
     */
    private fun save() {
        try {
            file.parentFile?.mkdirs()
            val o = JSONObject()
            for ((k, v) in entries) o.put(k, v)
            file.writeText(o.toString())
        } catch (e: IOException) {
            // The log is a cache: losing a write costs a full download, not data.
        }
    }
}
