/*
 * Matches cloud apps of boxes to added chains by comparing web origins, with [CloudAddresses]
 * supplying candidate urls and origins. [routes] builds a chain's address list. [offers], [appAt]
 * and [parentOf] each reduce urls to origins before comparing them, so a url that yields no origin
 * never matches anything.
 */
package org.zalvotix.libresync.core

import org.zalvotix.cloudsignin.CloudAddresses

/**
 * The cloud apps of a box, their addresses, and which box an added chain belongs to.
 */
object CloudApps {

    /** The candidate urls of a cloud app: its address and its vpn address (see [CloudAddresses]). */
    fun candidates(app: LpFileApp): List<String> = CloudAddresses.candidates(app.address, app.vpnAddress)

    /**
     * The login url a picked cloud app opens in a browser tab. `own` is the app the user is on.
     */
    fun browserLoginUrl(loginUrl: String, startedAt: String, own: String?): String =
        CloudAddresses.browserLoginUrl(loginUrl, startedAt, own)

    /**
     * One chain's routes: the app's address (or [server]) first, reachable anywhere; a distinct,
     * non-empty vpn address follows as a second route. [davRoot] turns a base into its webdav file
     * root.
     */
    fun routes(app: LpFileApp, server: String, davRoot: (String) -> String): List<LpAddress> {
        // Trailing slashes are trimmed so that the vpn comparison below, and the built roots, do
        // not differ by a slash.
        val home = (app.address ?: server).trim().trimEnd('/')
        val out = ArrayList<LpAddress>()
        out.add(LpAddress(home, davRoot(home), Where.ANYWHERE))
        // The vpn route is dropped when it is blank or the same as home ignoring case, so the same
        // address is never listed twice.
        val vpn = app.vpnAddress?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() && !it.equals(home, ignoreCase = true) }
        if (vpn != null) out.add(LpAddress(vpn, davRoot(vpn), Where.VPN))
        return out
    }

    /**
     * The file apps of [box] that no added chain covers yet. [others] are the added chains (server
     * plus addresses); every candidate url of an app is compared by its web origin.
     */
    fun offers(box: LpBox?, others: List<Added>): List<LpFileApp> {
        if (box == null) return emptyList()
        // Every address and server of every added chain goes into one set of origins; urls with no
        // origin are skipped.
        val taken = others.flatMap { (it.addresses + it.server).mapNotNull(::origin) }.toSet()
        // An app with no candidate urls is never offered. If any single candidate's origin is
        // already taken, the whole app is left out.
        return box.apps.filter { LpFileApp.isFileApp(it.app) && candidates(it).isNotEmpty() && candidates(it).none { u -> origin(u) in taken } }
    }

    /**
     * The box and cloud app a typed url belongs to, compared by web origin, or null when none
     * matches.
     */
    fun appAt(typed: String, boxes: List<LpBox>): Pair<LpBox, LpFileApp>? {
        val o = origin(typed) ?: return null
        // Boxes and apps are searched in list order and the first match wins. The inline forEach
        // lets `return` leave appAt directly.
        boxes.forEach { b -> b.apps.forEach { a -> if (candidates(a).any { origin(it) == o }) return b to a } }
        return null
    }

    /**
     * The box source an added chain belongs to: [addedFrom] when a box has that source, otherwise
     * the first box with an app whose candidate origin matches one of the chain's addresses, or null.
     */
    fun parentOf(server: String, addresses: List<String>, addedFrom: String?, boxes: List<LpBox>): String? {
        // [addedFrom] is trusted only while some box still has that source. Otherwise the chain
        // falls back to origin matching.
        if (addedFrom != null && boxes.any { it.source == addedFrom }) return addedFrom
        val own = (addresses + server).mapNotNull(::origin).toSet()
        boxes.firstOrNull { b -> b.apps.any { a -> candidates(a).any { origin(it) in own } } }?.let { return it.source }
        return null
    }

    /** An added chain: its server, its addresses and the source it was added from. */
    data class Added(val server: String, val addresses: List<String>, val addedFrom: String?)

    /** The web origin of a url, or null. */
    fun origin(url: String?): String? = CloudAddresses.origin(url)
}
