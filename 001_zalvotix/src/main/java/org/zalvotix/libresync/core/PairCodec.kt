/*
 * Converts folder pairs to and from a JSON array with one object per pair. The local target is
 * written as a "local" tag plus fields for its kind. Decoding is forgiving: an unreadable whole
 * string gives an empty list, and a bad entry is dropped without affecting the others.
 */
package org.zalvotix.libresync.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores folder pairs as a JSON array.
 */
object PairCodec {

    /**
     * These key names must match the ones read in decode; for example, remotePath is stored as
     * "remote" and customPlace as "custom".
     */
    fun encode(pairs: List<FolderPair>): String {
        val arr = JSONArray()
        for (p in pairs) {
            val o = JSONObject()
                .put("id", p.id).put("remote", p.remotePath).put("name", p.name)
                .put("kind", p.kind.name).put("direction", p.direction.name)
                .put("enabled", p.enabled).put("source", p.source)
                .put("canChange", p.canChange).put("custom", p.customPlace)
                .put("mirror", p.mirrorDeletes)
            // Enums are stored by their constant name, so renaming a constant makes older stored
            // entries fail valueOf and drop out on decode.
            when (val t = p.local) {
                is LocalTarget.Media -> o.put("local", "media")
                    .put("collection", t.collection.name).put("sub", t.subPath)
                is LocalTarget.Tree -> o.put("local", "tree")
                    .put("uri", t.uri).put("label", t.label)
                is LocalTarget.Path -> o.put("local", "path").put("path", t.path)
                LocalTarget.Camera -> o.put("local", "camera")
                LocalTarget.None -> o.put("local", "none")
            }
            arr.put(o)
        }
        return arr.toString()
    }

    /** Anything unreadable decodes to nothing rather than throwing; a bad entry is skipped. */
    fun decode(json: String?): List<FolderPair> {
        if (json.isNullOrBlank()) return emptyList()
        val arr = try { JSONArray(json) } catch (e: Exception) { return emptyList() }
        val out = ArrayList<FolderPair>()
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            try {
                // An unknown "local" tag decodes to None and keeps the pair. A missing tag throws,
                // which drops the pair.
                val local = when (o.getString("local")) {
                    "media" -> LocalTarget.Media(
                        MediaCollection.valueOf(o.getString("collection")),
                        o.getString("sub"),
                    )
                    "tree" -> LocalTarget.Tree(o.getString("uri"), o.optString("label", ""))
                    "path" -> LocalTarget.Path(o.getString("path"))
                    "camera" -> LocalTarget.Camera
                    else -> LocalTarget.None
                }
                // id, remote, name, kind and direction are required. enabled, canChange and mirror
                // default to false, and a missing or blank source becomes "main".
                out.add(
                    FolderPair(
                        id = o.getString("id"),
                        remotePath = o.getString("remote"),
                        name = o.getString("name"),
                        kind = FolderKind.valueOf(o.getString("kind")),
                        direction = SyncDirection.valueOf(o.getString("direction")),
                        local = local,
                        enabled = o.optBoolean("enabled", false),
                        source = o.optString("source", "").ifBlank { FolderPair.MAIN },
                        canChange = o.optBoolean("canChange", false),
                        // Without the flag, a picked tree folder counts as a custom place
                        customPlace = o.optBoolean("custom", local is LocalTarget.Tree),
                        mirrorDeletes = o.optBoolean("mirror", false),
                    ),
                )
            } catch (e: Exception) {
            }
        }
        return out
    }
}
