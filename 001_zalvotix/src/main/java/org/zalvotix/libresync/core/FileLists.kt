/*
 * Turns lists of finished files and problems into compact JSON arrays with one-letter keys, and
 * reads them back. Only the first 100 problems are written; missing fields read back as the
 * opt-getter defaults, for example an empty string or 0.
 */
package org.zalvotix.libresync.core

import org.json.JSONArray
import org.json.JSONObject

// The small JSON lists of recent files and problems, with the short
// field names and the keep limit in one place.
object FileLists {

    private const val FAILED_KEEP = 100

    fun json(l: List<FinishedFile>): JSONArray = JSONArray().apply {
        l.forEach { put(JSONObject().put("p", it.path).put("u", it.upload).put("s", it.size).put("t", it.atMs)) }
    }

    fun jsonOf(l: List<FileProblem>): JSONArray =
        JSONArray().apply { l.take(FAILED_KEEP).forEach { put(JSONObject().put("p", it.path).put("r", it.reason)) } }

    fun recent(a: JSONArray?) = objects(a)
        .map { FinishedFile(it.optString("p"), it.optBoolean("u"), it.optLong("s"), it.optLong("t")) }

    fun failed(a: JSONArray?) = objects(a).map { FileProblem(it.optString("p"), it.optString("r")) }

    /**
     * A null array gives an empty list, and elements that are not JSON objects are dropped.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }
}
