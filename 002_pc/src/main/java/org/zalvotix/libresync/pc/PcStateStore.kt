/*
 * Persists sync records as one JSON object keyed by path, with each entry holding the etag, remote
 * and local mtime and size, and the ours flag. Load reads back the field names that save writes.
 */
package org.zalvotix.libresync.pc

import java.io.File
import org.json.JSONObject
import org.zalvotix.libresync.core.StateStore
import org.zalvotix.libresync.core.SyncRecord

/** The StateStore kept as JSON on disk. */
class PcStateStore(private val file: File) : StateStore {
    override fun load(): MutableMap<String, SyncRecord> {
        // A missing file and unparsable JSON both give an empty map, so a corrupt file reads as
        // having no records.
        val o = try { JSONObject(file.takeIf { it.exists() }?.readText() ?: return mutableMapOf()) }
                catch (e: Exception) { return mutableMapOf() }
        val out = LinkedHashMap<String, SyncRecord>()
        for (path in o.keys()) {
            // Entries that are not JSON objects are skipped.
            val r = o.optJSONObject(path) ?: continue
            // An etag stored as JSON null comes back as null, not the text "null". Missing numbers
            // read as 0, and a missing ours reads as true.
            out[path] = SyncRecord(path, if (r.isNull("etag")) null else r.optString("etag"),
                r.optLong("rmtime"), r.optLong("rsize"), r.optLong("lmtime"), r.optLong("lsize"),
                r.optBoolean("ours", true))
        }
        return out
    }

    override fun save(records: Map<String, SyncRecord>) {
        val o = JSONObject()
        for ((path, r) in records) o.put(path, JSONObject()
            .put("etag", r.remoteEtag ?: JSONObject.NULL)
            .put("rmtime", r.remoteMtime).put("rsize", r.remoteSize)
            .put("lmtime", r.localMtime).put("lsize", r.localSize)
            .put("ours", r.ours))
        PcPaths.writePrivate(file, o.toString())
    }
}
