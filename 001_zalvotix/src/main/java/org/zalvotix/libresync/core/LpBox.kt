/*
 * Converts a ZalvoTix box snapshot to a JSON string and back. The companion's of builds a box
 * from an LpMe, encode writes it, and decode reads encode's output, skipping entries it cannot map
 * rather than failing. Folder kinds are stored as enum names, and absent addresses as empty
 * strings that decode turns back into null.
 */
package org.zalvotix.libresync.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * A ZalvoTix box's shared folders and file apps, encoded to and
 * decoded from JSON.
 */
data class LpBox(
    val source: String,
    val title: String,
    val serves: Boolean,
    /** Shared folder names → kind. */
    val shared: Map<String, FolderKind>,
    /** File-serving apps. */
    val apps: List<LpFileApp>,
) {
    /**
     * A null address or vpn is written as an empty string and null views as JSON null, so decode
     * can restore each as null.
     */
    fun encode(): String = JSONObject()
        .put("source", source)
        .put("title", title)
        .put("serves", serves)
        .put("shared", JSONObject().also { o -> shared.forEach { (n, k) -> o.put(n, k.name) } })
        .put("apps", JSONArray().also { arr ->
            apps.forEach { a ->
                arr.put(JSONObject()
                    .put("app", a.app)
                    .put("title", a.title)
                    .put("address", a.address ?: "")
                    .put("vpn", a.vpnAddress ?: "")
                    .put("views", a.sharedViews?.let { v ->
                        JSONObject().also { o -> v.forEach { (n, k) -> o.put(n, k.name) } }
                    } ?: JSONObject.NULL))
            }
        })
        .toString()

    /**
     * of sets serves to true only when the shared folders are on zalvotix and their state is
     * READY.
     */
    companion object {
        /** Build a box from [me]'s shared folders and apps. */
        fun of(source: String, title: String, me: LpMe): LpBox = LpBox(
            source = source,
            title = title,
            serves = me.shared.where == "zalvotix" && me.shared.state == SharedState.READY,
            shared = me.shared.folders.associate { it.name to it.kind },
            apps = me.apps,
        )

        /** Decode the output of [encode]; null if unreadable. */
        fun decode(json: String?): LpBox? = json?.let {
            // Any parse error, such as a missing source key that getString rejects, reaches the
            // catch and makes decode return null.
            try {
                val o = JSONObject(it)
                LpBox(
                    source = o.getString("source"),
                    title = o.optString("title", "ZalvoTix"),
                    serves = o.optBoolean("serves"),
                    shared = buildMap {
                        // A folder whose kind name matches no FolderKind entry is left out.
                        o.optJSONObject("shared")?.let { s ->
                            s.keys().forEach { n ->
                                kindOf(s.optString(n))?.let { k -> put(n, k) }
                            }
                        }
                    },
                    apps = buildList {
                        val arr = o.optJSONArray("apps")
                        // A missing apps array gives zero passes, so arr!! below runs only when
                        // arr is non-null.
                        for (i in 0 until (arr?.length() ?: 0)) {
                            val a = arr!!.optJSONObject(i) ?: continue
                            // Entries whose app name fails isFileApp are skipped.
                            if (!LpFileApp.isFileApp(a.optString("app"))) continue
                            // The third and fifth arguments are always null and password, because
                            // encode never writes those fields.
                            add(LpFileApp(
                                a.optString("app"),
                                a.optString("title"),
                                null,
                                a.optString("address").ifEmpty { null },
                                "password",
                                a.optJSONObject("views")?.let { v ->
                                    buildMap {
                                        v.keys().forEach { n ->
                                            kindOf(v.optString(n))?.let { k -> put(n, k) }
                                        }
                                    }
                                },
                                a.optString("vpn").ifEmpty { null },
                            ))
                        }
                    },
                )
            } catch (e: Exception) {
                null
            }
        }

        // Only the exact enum name matches, so any other text, including optString's empty
        // default, gives null.
        private fun kindOf(s: String): FolderKind? = FolderKind.entries.find { it.name == s }
    }
}
