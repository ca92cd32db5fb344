/*
 * Holds everything the desktop saves as an immutable value and converts it to and from one
 * indented JSON text. Every edit returns a new copy. Grouping sources into server cards and their
 * nested parts is recomputed from the sources list on each call through parentOf, which cards,
 * partsOf, moved, isOpen and toggled all build on. fromJson falls back to defaults for missing or
 * unreadable input and silently drops any source entry that lacks a required field.
 */
package org.zalvotix.libresync.pc

import java.net.URI
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.zalvotix.libresync.core.CloudApps
import org.zalvotix.libresync.core.FilesAtOnce
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.LpAddress
import org.zalvotix.libresync.core.LpBox
import org.zalvotix.libresync.core.PairCodec
import org.zalvotix.libresync.core.Where

/**
 * Everything the DESKTOP side saves, in ONE json file:
 *
 *   - the sources (server sign-ins and cloud add-ins) + folder picks
 *   - the folder pairs
 *   - all of the desktop's settings
 */
data class PcConfig(
    val sources: List<PcSource> = emptyList(),
    val pairs: List<FolderPair> = emptyList(),
    val settings: PcSettings = PcSettings(),
    /**
     * Ids of the server cards the user left OPEN. Null = never set by the
     * user, in which case a card is open only when it is the only one
     * (see [isOpen]).
     */
    val open: List<String>? = null,
) {
    /**
     * Only a null list uses the single-card rule; an empty list means every card is closed.
     */
    fun isOpen(id: String): Boolean = open?.contains(id) ?: (cards().size == 1)

    fun toggled(id: String): PcConfig {
        // The current open set is rebuilt from the live cards, so ids of cards that no longer
        // exist are dropped. When open was null and there is one card, toggling it gives an empty
        // list, which is an explicit "closed".
        val now = cards().map { it.id }.filter { isOpen(it) }
        return copy(open = if (id in now) now - id else now + id)
    }

    /** Move a server card up or down among its peers (by [by] places). */
    fun moved(id: String, by: Int): PcConfig {
        val cards = cards().map { it.id }.toMutableList()
        val at = cards.indexOf(id)
        // An unknown id, or a target outside the list, returns this unchanged. For example, with
        // cards [a, b, c], moved("c", 1) gives at = 2, and 3 is out of range.
        if (at < 0 || at + by !in cards.indices) return this
        // Only the two positions are exchanged, so by = 2 swaps with the card two places away
        // rather than shifting the cards between them.
        Collections.swap(cards, at, at + by)
        // The sources are rebuilt as each card followed by its parts, in their existing order. The
        // !! holds because every id came from a source in this list.
        return copy(sources = cards.flatMap { c -> listOf(source(c)!!) + partsOf(c) })
    }

    fun source(id: String): PcSource? = sources.firstOrNull { it.id == id }
    fun pairsOf(id: String): List<FolderPair> = pairs.filter { it.source == id }

    /**
     * Id of the card a source is nested under, or null when it is a card
     * itself. For a cloud source the recorded origin is checked first, then
     * [CloudApps], then a single sign-in on the same host.
     */
    fun parentOf(s: PcSource): String? {
        if (s.isCloud) {
            val boxes = sources.filter { !it.isCloud }.mapNotNull { LpBox.decode(it.box) }
            // A recorded origin counts only when it still names an existing sign-in; otherwise the
            // lookup falls through to CloudApps and then to host matching.
            val from = s.addedFrom?.let(::source)?.takeIf { !it.isCloud }
                ?: CloudApps.parentOf(s.serverId,
                    s.addresses.map(LpAddress::url) + listOfNotNull(s.primaryDav, s.dav),
                    null, boxes)?.let(::source)
                ?: onSameHost(s)
            // The match is mapped to the first sign-in for that server, so a cloud source nests
            // under the earliest one. When nothing matches, it becomes a card of its own.
            return from?.let { firstSignIn(it).id }
        }
        // A sign-in is a card only when it is the first with its id or server id. For example,
        // with A and B both on server id x, parentOf(B) is A's id and parentOf(A) is null.
        val id = firstSignIn(s).id
        return id.takeIf { it != s.id }
    }

    /**
     * The first sign-in with the same id or, when [s] has a server id, the
     * same server id; [s] itself if there is none.
     */
    private fun firstSignIn(s: PcSource): PcSource =
        sources.firstOrNull { !it.isCloud && (it.id == s.id ||
            (s.serverId.isNotBlank() && it.serverId == s.serverId)) } ?: s

    /**
     * The sign-in sharing a host with [cloud], if exactly one server
     * identity matches; null when none or several do.
     */
    private fun onSameHost(cloud: PcSource): PcSource? {
        val hosts = hostsOf(cloud)
        // distinctBy folds several sign-ins to one server into a single identity, so they still
        // count as one match. singleOrNull then rejects the case where two different servers share
        // the host.
        return sources.filter { !it.isCloud && (hosts intersect hostsOf(it)).isNotEmpty() }
            .distinctBy { it.serverId.ifBlank { it.id } }
            .singleOrNull()
    }

    /** Lower-cased hosts of all of a source's endpoints. */
    private fun hostsOf(s: PcSource): Set<String> =
        (listOfNotNull(s.api, s.dav, s.primaryDav,
            if (s.isCloud) s.serverId else null) +
            s.addresses.flatMap { listOfNotNull(it.url, it.dav, it.api) })
            .mapNotNull { runCatching { URI(it).host?.lowercase() }.getOrNull() }
            .toSet()

    /**
     * Each call runs parentOf on every source, and each of those calls rescans the list again.
     */
    fun partsOf(id: String): List<PcSource> = sources.filter { parentOf(it) == id }

    /** The server CARDS — sources without a parent. */
    fun cards(): List<PcSource> = sources.filter { parentOf(it) == null }

    fun toJson(): String {
        // Sources are written in list order, which is how the order of moved survives saving.
        val s = JSONArray().apply { sources.forEach { put(sourceJson(it)) } }
        // "v" is written here, but fromJson never reads it.
        return JSONObject()
            .put("v", 1)
            .put("sources", s)
            .put("pairs", JSONArray(PairCodec.encode(pairs)))
            .put("settings", JSONObject()
                .put("autostart", settings.autostart)
                .put("instant", settings.instant)
                .put("notify", settings.notify)
                .put("parallel", settings.parallel)
                .put("theme", settings.theme)
                .put("background", settings.background)
                .put("checkEvery", settings.checkEvery ?: JSONObject.NULL))
            .also { o -> open?.let { o.put("open", JSONArray(it)) } }
            .toString(2)
    }

    companion object {
        /**
         * Null or unparseable text yields a default config instead of an error.
         */
        fun fromJson(text: String?): PcConfig {
            if (text == null) return PcConfig()
            val o = try { JSONObject(text) } catch (_: Exception) { return PcConfig() }
            val srcArr = o.optJSONArray("sources") ?: JSONArray()
            // Entries that are not objects, or that sourceOf rejects, are skipped.
            val srcs = (0 until srcArr.length()).mapNotNull {
                srcArr.optJSONObject(it)?.let(::sourceOf)
            }
            val pairs = PairCodec.decode(o.optJSONArray("pairs")?.toString())
            val s = o.optJSONObject("settings")
            // The per-field fallbacks apply only when a settings object exists; otherwise every
            // field comes from PcSettings(). The parallel value is always passed through
            // FilesAtOnce.clean.
            val settings = if (s == null) PcSettings() else PcSettings(
                autostart = s.optBoolean("autostart", true),
                instant = s.optBoolean("instant", true),
                notify = s.optBoolean("notify", true),
                parallel = FilesAtOnce.clean(s.optInt("parallel", FilesAtOnce.DEFAULT)),
                theme = s.optString("theme", "ocean").ifBlank { "ocean" },
                background = s.optString("background", "none").ifBlank { "none" },
                // Null unless a value was actually saved.
                checkEvery = if (s.isNull("checkEvery")) null
                    else s.optString("checkEvery").takeIf { it.isNotBlank() }
            )
            // null = never set.
            val open = o.optJSONArray("open")?.let { a ->
                (0 until a.length()).map { a.getString(it) }
            }
            // open is written only when it is non-null, so the "never set" state survives a save
            // and load.
            return PcConfig(srcs, pairs, settings, open)
        }

        /**
         * Optional fields are written as JSON null so their keys are always present. Pins are
         * sorted, which keeps the output stable between saves.
         */
        private fun sourceJson(s: PcSource): JSONObject = JSONObject()
            .put("id", s.id).put("serverId", s.serverId)
            .put("serverName", s.serverName).put("person", s.person).put("username", s.username)
            .put("keyUser", s.keyUser)
            .put("api", s.api).put("dav", s.dav).put("primaryDav", s.primaryDav ?: JSONObject.NULL)
            .put("addresses", JSONArray().apply { s.addresses.forEach {
                // where is stored by enum name; on reading, an unknown or missing name becomes
                // ANYWHERE.
                put(JSONObject().put("url", it.url).put("dav", it.dav ?: JSONObject.NULL)
                    .put("api", it.api ?: JSONObject.NULL).put("where", it.where.name))
            } })
            .put("pins", JSONArray(s.pins.sorted())).put("folder", s.folder).put("link", s.link)
            .put("pushTopic", s.pushTopic ?: JSONObject.NULL)
            .put("pushSent", s.pushSent ?: JSONObject.NULL)
            .put("pushSentAt", s.pushSentAt)
            .put("pushLive", s.pushLive)
            .put("pushAddresses", JSONArray(s.pushAddresses))
            .put("kind", s.kind)
            .put("addedFrom", s.addedFrom ?: JSONObject.NULL)
            .put("product", s.product ?: JSONObject.NULL)
            .put("box", s.box ?: JSONObject.NULL)

        /**
         * id, keyUser, api, dav and each address url are read with getString, so a missing one
         * turns the whole source into null through the catch. A blank folder becomes "ZalvoTix"
         * and a blank kind becomes "zalvotix".
         */
        private fun sourceOf(o: JSONObject): PcSource? = try {
            val addrs = o.optJSONArray("addresses")
            PcSource(
                id = o.getString("id"), serverId = o.optString("serverId"),
                serverName = o.optString("serverName"), person = o.optString("person"),
                username = o.optString("username"), keyUser = o.getString("keyUser"),
                api = o.getString("api"), dav = o.getString("dav"),
                primaryDav = str(o, "primaryDav"),
                addresses = (0 until (addrs?.length() ?: 0)).mapNotNull { i ->
                    addrs!!.optJSONObject(i)?.let { a ->
                        LpAddress(a.getString("url"), str(a, "dav"),
                            runCatching { Where.valueOf(a.optString("where")) }.getOrDefault(Where.ANYWHERE),
                            str(a, "api"))
                    }
                },
                pins = o.optJSONArray("pins")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet(),
                folder = o.optString("folder").ifBlank { "ZalvoTix" },
                link = o.optString("link", PcSource.CONNECTED),
                pushTopic = str(o, "pushTopic"),
                pushSent = str(o, "pushSent"),
                pushSentAt = o.optLong("pushSentAt"),
                pushLive = o.optBoolean("pushLive"),
                pushAddresses = o.optJSONArray("pushAddresses")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                } ?: emptyList(),
                kind = o.optString("kind", PcSource.ZALVOTIX).ifBlank { PcSource.ZALVOTIX },
                addedFrom = str(o, "addedFrom"),
                product = str(o, "product"),
                box = str(o, "box")
            )
        } catch (_: Exception) { null }

        /**
         * A missing key, a JSON null and an empty string all come back as null, so "primaryDav":
         * "" reads the same as no primaryDav.
         */
        private fun str(o: JSONObject, k: String): String? =
            if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotEmpty() }
    }
}
