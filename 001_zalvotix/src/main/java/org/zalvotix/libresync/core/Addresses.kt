/*
 * Ranks a portal's addresses, builds the dashboard and API URL lists to try, and resolves a portal
 * by probing those URLs. A route counts as private when it is HTTPS or marked VPN, and private
 * routes are placed ahead of public ones. Every URL passes through the slash helper before it is
 * compared or deduped, so two forms of the same route that differ only in a trailing slash
 * collapse to one. The pick method takes a URL list, such as one from the candidate builders, and
 * runs the caller's probe on each URL in order.
 */
package org.zalvotix.libresync.core

/**
 * Address policy: how a ZalvoTix's addresses are ordered, turned into
 * candidate URLs and picked.
 */
object Addresses {

    /** Is this URL HTTPS? */
    fun isSecure(url: String?): Boolean = url?.trim()?.startsWith("https://", ignoreCase = true) == true

    /**
     * A given URL is private if it is HTTPS or it is one of the resolve's VPN routes.
     */
    fun isPrivate(url: String?, addresses: List<LpAddress>): Boolean =
        isSecure(url) || (url != null && addresses.any {
            it.where == Where.VPN && (it.dav?.slash() == url.slash() || it.url.slash() == url.slash() ||
                it.api?.slash() == url.slash())
        })

    /**
     * This overload judges an address by its own url and where, without looking at the other
     * routes.
     */
    private fun isPrivate(a: LpAddress): Boolean = isSecure(a.url) || a.where == Where.VPN

    /**
     * The addresses to try, best first:
     *
     *  - a private route before a public one;
     *  - then by the order of [Where];
     *  - then HTTPS before plain;
     *  - and finally in the order they were given.
     */
    fun ordered(addresses: List<LpAddress>): List<LpAddress> =
        addresses
            .withIndex()
            .sortedWith(
                compareBy(
                    { if (isPrivate(it.value)) 0 else 1 },
                    { it.value.where.ordinal },
                    { if (isSecure(it.value.url)) 0 else 1 },
                    { it.index },
                ),
            )
            .map { it.value }

    /**
     * The dashboard base URLs to try for one portal, in order, deduped and
     * slash-terminated.
     *
     * If [primary] is not already one of the routes it is inserted: at the
     * front when it is private, otherwise just before the first public route.
     */
    fun davCandidates(primary: String?, addresses: List<LpAddress>): List<String> {
        // Addresses with no dav are dropped, so resolved holds only dashboard routes, already in
        // ranked order.
        val resolved = ordered(addresses).mapNotNull { it.dav?.slash() }
        val choice = primary?.slash()
        return when {
            choice == null -> resolved.distinct()
            choice in resolved -> resolved.distinct() // known route; order already puts it right
            else -> {
                // If every resolved route is private, firstPublic becomes the list size and a
                // public choice is appended at the end.
                val firstPublic = resolved.indexOfFirst { !isPrivate(it, addresses) }
                    .let { if (it < 0) resolved.size else it }
                // Example: resolved [vpn, https-a, http-b] and a public choice http-c gives
                // firstPublic 2 and the result [vpn, https-a, http-c, http-b].
                val at = if (isPrivate(choice, addresses)) 0 else firstPublic
                (resolved.take(at) + choice + resolved.drop(at)).distinct()
            }
        }
    }

    /**
     * The JSON API base URLs for one portal: [primary] first, then the routes
     * that have an API, private ones first. Deduped and slash-terminated.
     */
    fun apiCandidates(primary: String?, addresses: List<LpAddress>): List<String> =
        (listOfNotNull(primary) + addresses
            .withIndex()
            .filter { it.value.api != null }
            .sortedWith(compareBy({ if (isSecure(it.value.api) || it.value.where == Where.VPN) 0 else 1 },
                { it.value.where.ordinal }, { it.index }))
            .mapNotNull { it.value.api })
            .map { it.slash() }
            .distinct()

    /** Outcome of probing a candidate. */
    enum class Probe {
        WORKS,      // use it
        REFUSED,    // stop and report the refusal
        UNREACHABLE // move on to the next candidate
    }

    /**
     * A null url with refused false means no candidate worked and none refused.
     */
    data class Pick(val url: String?, val refused: Boolean)

    /**
     * Resolve one portal to its address by probing the candidates in order.
     * The first that works is returned; a refusal stops the search.
     *
     * The [remembered] URL is tried first only when it is one of the
     * candidates, it was learned on the current network ([rememberedNetwork]
     * equals [currentNetwork], both known), and it is private or no candidate
     * is private.
     */
    fun pick(
        candidates: List<String>,
        remembered: String?,
        rememberedNetwork: String?,
        currentNetwork: String?,
        /** Is this URL a private route? Defaults to HTTPS only. */
        isPrivate: (String) -> Boolean = { isSecure(it) },
        probe: (String) -> Probe,
    ): Pick {
        // Two unknown networks never match, because the remembered network must be non-null.
        val sameNetwork = rememberedNetwork != null && rememberedNetwork == currentNetwork
        // Stick to the remembered URL only when it is private or nothing else is.
        val sticky = remembered != null &&
            (isPrivate(remembered) || candidates.none { isPrivate(it) })
        // Example: candidates [a, b, c], with remembered b private and learned on the current
        // network, gives the order [b, a, c].
        val order = if (sticky && sameNetwork && remembered in candidates) {
            listOf(remembered) + candidates.filter { it != remembered }
        } else {
            candidates
        }
        // Probes run one at a time, and no URL after the first one that works or refuses is
        // probed.
        for (url in order) when (probe(url)) {
            Probe.WORKS -> return Pick(url, refused = false)
            Probe.REFUSED -> return Pick(null, refused = true)
            Probe.UNREACHABLE -> {}
        }
        // Reached when the list is empty or every candidate was UNREACHABLE.
        return Pick(null, refused = false)
    }

    /**
     * A URL that already ends in a slash is returned unchanged, so applying it twice is harmless.
     */
    private fun String.slash(): String = if (endsWith("/")) this else "$this/"
}
