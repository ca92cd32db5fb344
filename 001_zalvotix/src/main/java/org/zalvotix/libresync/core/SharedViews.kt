/*
 * Decides which server folders belong to a box's shared views and which folder pairs would sync
 * them a second time. ownerOf finds the owning box and app, views turns that owner into folder
 * names, and duplicatePairs matches pairs against those names. Server addresses are compared
 * through origin, so that differences in case, credentials, path or an omitted default port do not
 * block a match. The object keeps no state.
 */
package org.zalvotix.libresync.core

/**
 * Shared views — pure, unit-testable rules for which server folders a client
 * may use.
 *
 *  - [ownerOf] resolves the box, and the app within it, that owns a server
 *    account.
 *  - [views] turns the owner into the set of folder names a client of it may use.
 *  - [duplicatePairs] finds the pairs whose top-level remote folder is one of
 *    those views.
 */
object SharedViews {

    /** The resolved owner of a server account within this box. */
    data class Owner(val box: LpBox, val app: LpFileApp?)

    /**
     * The box is matched first by its source equal to addedFrom, then by any app whose address has
     * the same origin as server; with neither match there is no owner.
     */
    fun ownerOf(server: String, addedFrom: String?, boxes: List<LpBox>): Owner? {
        val key = origin(server)
        val box = boxes.firstOrNull { it.source == addedFrom }
            ?: boxes.firstOrNull { b -> b.apps.any { it.address != null && origin(it.address) == key } }
            ?: return null
        // A box that doesn't serve, or shares nothing, has no owner.
        if (!box.serves || box.shared.isEmpty()) return null
        /**
         * This lookup is repeated because a box matched by source may have no app at this origin,
         * which leaves Owner.app null.
         */
        val app = box.apps.firstOrNull { it.address != null && origin(it.address) == key }
        return Owner(box, app)
    }

    fun views(folders: List<ServerFolder>, owner: Owner?): Set<String> {
        if (owner == null) return emptySet()
        val kinds = owner.box.shared.values.toSet()
        val told = owner.app?.sharedViews
        if (told != null) {
            val byName = told.mapKeys { it.key.lowercase() }
            // With an explicit list, a folder is kept when its view kind, looked up by lowercased
            // name, is one of the box's shared kinds; the external flag is not checked here.
            // Example: told {"Photos": "media"} and shared values {"media"} keep a folder named
            // "photos".
            return folders.filter { byName[it.name.lowercase()] in kinds }.map { it.name }.toSet()
        }
        // Ownership known but no explicit list: the external folders whose
        // names the box shares.
        val names = owner.box.shared.keys.map { it.lowercase() }.toSet()
        return folders.filter { it.external && it.name.lowercase() in names }.map { it.name }.toSet()
    }

    /** A pair syncs exactly one folder — its own remote path. Returns the pairs
     *  whose top-level remote folder is one of [viewNames] (case-insensitive). */
    fun duplicatePairs(pairs: List<FolderPair>, viewNames: Set<String>): List<FolderPair> {
        val names = viewNames.map { it.lowercase() }.toSet()
        // Only the first path segment counts: "/Photos/2020/" gives "photos".
        return pairs.filter { p ->
            p.remotePath.trim('/').substringBefore('/').lowercase() in names
        }
    }

    /** scheme://host:port, lowercased, default port per scheme. */
    fun origin(url: String): String {
        val u = url.trim().lowercase()
        val scheme = u.substringBefore("://", "https")
        val authority = u.substringAfter("://").substringBefore('/').substringBefore('?')
        val host = authority.substringAfter('@') // drop any user:pass@
        // The text after the last ']' is checked, so the colons inside an IPv6 literal are not
        // read as a port: "[::1]" gets ":443", while "[::1]:8443" keeps its port.
        val hasPort = host.substringAfterLast(']').contains(':')
        val full = if (hasPort) host else "$host:${if (scheme == "http") "80" else "443"}"
        return "$scheme://$full"
    }
}
