/*
 * Keeps one password per source id in a JSON keys file, rereading the file under a lock on every
 * call, so each put or remove rewrites the whole object.
 */
package org.zalvotix.libresync.pc

import org.json.JSONObject

/** Per-source password storage, a JSON object keyed by source id, written via [PcPaths.writePrivate]. */
class PcKeys(private val paths: PcPaths) {
    private val lock = Any()

    private fun read(): JSONObject =
        runCatching { JSONObject(paths.keysFile.readText()) }.getOrDefault(JSONObject())

    fun password(sourceId: String): String? = synchronized(lock) {
        // An empty stored string reads as null, the same as a missing id.
        read().optString(sourceId).takeIf { it.isNotEmpty() }
    }

    fun put(sourceId: String, password: String) = synchronized(lock) {
        PcPaths.writePrivate(paths.keysFile, read().put(sourceId, password).toString())
    }

    fun remove(sourceId: String) = synchronized(lock) {
        PcPaths.writePrivate(paths.keysFile, read().apply { remove(sourceId) }.toString())
    }
}
