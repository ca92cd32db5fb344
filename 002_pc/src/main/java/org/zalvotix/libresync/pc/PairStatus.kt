/*
 * One folder pair's status as SyncService keeps it: the progress of a running pass, and what the
 * last pass left behind. The settled part is saved to status.json and read back at the next start.
 */
package org.zalvotix.libresync.pc

import org.json.JSONArray
import org.json.JSONObject
import org.zalvotix.libresync.core.ActiveFile
import org.zalvotix.libresync.core.FileProblem
import org.zalvotix.libresync.core.FinishedFile

data class PairStatus(
    val running: Boolean = false,
    val filesDone: Int = 0,
    val filesTotal: Int = 0,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
    val active: List<ActiveFile> = emptyList(),
    val bytesPerSec: Long = 0,
    val lastSyncMs: Long = 0,
    val summary: String? = null,
    val error: String? = null,
    val lastRootEtag: String? = null,
    val lastFullWalkMs: Long = 0,
    val lastClean: Boolean = false,
    val downloaded: Int = 0,
    val uploaded: Int = 0,
    val conflicts: Int = 0,
    val failed: List<FileProblem> = emptyList(),
    val recent: List<FinishedFile> = emptyList(),
) {
    fun json(): JSONObject = JSONObject()
        .put("lastSyncMs", lastSyncMs).put("summary", summary).put("error", error)
        .put("lastRootEtag", lastRootEtag).put("lastFullWalkMs", lastFullWalkMs)
        .put("lastClean", lastClean).put("downloaded", downloaded).put("uploaded", uploaded)
        .put("conflicts", conflicts)
        .put("failed", JSONArray(failed.map { JSONObject().put("path", it.path).put("reason", it.reason) }))
        .put("recent", JSONArray(recent.map {
            JSONObject().put("path", it.path).put("upload", it.upload).put("size", it.size).put("atMs", it.atMs)
        }))

    companion object {
        /** A missing object gives the default status. */
        fun of(o: JSONObject?): PairStatus {
            if (o == null) return PairStatus()
            fun text(k: String) = if (o.isNull(k)) null else o.optString(k)
            fun each(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
            return PairStatus(
                lastSyncMs = o.optLong("lastSyncMs"), summary = text("summary"), error = text("error"),
                lastRootEtag = text("lastRootEtag"), lastFullWalkMs = o.optLong("lastFullWalkMs"),
                lastClean = o.optBoolean("lastClean"), downloaded = o.optInt("downloaded"),
                uploaded = o.optInt("uploaded"), conflicts = o.optInt("conflicts"),
                failed = each("failed").map { FileProblem(it.optString("path"), it.optString("reason")) },
                recent = each("recent").map {
                    FinishedFile(it.optString("path"), it.optBoolean("upload"), it.optLong("size"), it.optLong("atMs"))
                },
            )
        }
    }
}
