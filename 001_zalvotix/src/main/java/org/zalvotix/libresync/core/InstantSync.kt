/*
 * Holds the instant-sync rules as pure functions over plain values: callers pass in flags, clock
 * readings and stored endpoint data, and act on the answer. An incoming body goes through parse,
 * whose kind then narrows the folders that pairsFor picks, and shouldQueue decides whether a pull
 * is queued at all. needsSend and checkEvery govern re-registration and polling. state gives each
 * link's chip, and overall merges those chips into one for the home card.
 */
package org.zalvotix.libresync.core

import org.json.JSONObject

/**
 * The pure decisions behind instant sync: reading an incoming push, picking the folders it
 * should pull, collapsing bursts, deciding when the push endpoint has to be sent to the server
 * again, choosing the poll interval, and the state shown on the home card.
 */
object InstantSync {

    /**
     * State on the card, from the instant-sync switch and what the server reports.
     *   ON            — everything's in place.
     *   OFF           — the switch is off: files move on the regular schedule.
     *   NEEDS_NTFY    — no ntfy distributor is available to carry the pushes.
     *   STARTING      — switched on, not registered with the server yet.
     *   NOT_ON_SERVER — this server doesn't send instant-sync pushes.
     *   NONE          — no links to report on.
     */
    enum class State(val chip: String) {
        ON("Instant sync · on"),
        OFF("Instant sync · off"),
        NEEDS_NTFY("Server needs ntfy"),
        STARTING("Starting…"),
        NOT_ON_SERVER("Not on this server"),
        NONE("ZalvoTix only"),
    }

    /**
     * The checks run in a fixed order: the switch first, then server support, then the
     * distributor, then registration. For example, enabled with no server support and no
     * distributor gives NOT_ON_SERVER, not NEEDS_NTFY.
     */
    fun state(enabled: Boolean, distributor: Boolean, serverSends: Boolean, registered: Boolean): State {
        return when {
            !enabled -> State.OFF
            !serverSends -> State.NOT_ON_SERVER
            !distributor -> State.NEEDS_NTFY
            !registered -> State.STARTING
            else -> State.ON
        }
    }

    /** What an incoming push means: something changed (optionally of one kind), or nothing to act on. */
    sealed class Push {
        /**
         * A null kind means the change may touch folders of any kind.
         */
        data class Changed(val kind: FolderKind?) : Push()

        /**
         * Carries no data, so one shared instance serves every ignored push.
         */
        object Ignore : Push()
    }

    /** Maps the push's kind word to a folder kind; anything unknown means "any kind". */
    fun kindOf(word: String?): FolderKind? = when (word?.lowercase()) {
        "photos" -> FolderKind.PHOTOS
        "music" -> FolderKind.MUSIC
        "video" -> FolderKind.VIDEO
        else -> null
    }

    /**
     * Reads a push body. Deliberately lenient: only the first 4096 chars are looked at, and a body
     * that isn't JSON or has no "t" still counts as a change; any other "t" is ignored.
     */
    fun parse(bytes: ByteArray): Push {
        // On a parse failure the catch returns from parse itself, so o is only ever a parsed
        // object.
        val o = try {
            // The cut is made on decoded characters, not bytes. A longer JSON body cut at 4096
            // will usually fail to parse and so falls into the catch as a change of any kind.
            JSONObject(bytes.toString(Charsets.UTF_8).take(4096))
        } catch (e: Exception) {
            return Push.Changed(null) // not JSON at all: still a change, any folder might be affected
        }
        // optString gives "" when "t" is missing. Kind words are lowercased first, so
        // {"t":"changed","kind":"Photos"} gives Changed(PHOTOS), while an unknown kind word gives
        // Changed(null).
        return when (o.optString("t")) {
            "changed" -> Push.Changed(kindOf(o.optString("kind")))
            "" -> Push.Changed(null) // no t at all: also still a change
            else -> Push.Ignore
        }
    }

    /**
     * The folders to pull for a push from [source]: runnable, not upload-only, and of the pushed
     * [kind] when one was named.
     */
    fun pairsFor(pairs: List<FolderPair>, source: String, kind: FolderKind?): List<FolderPair> =
        pairs.filter {
            // With kind PHOTOS only photo pairs from this source pass. With kind null every
            // runnable, non-upload-only pair from the source passes.
            it.runnable &&
                it.direction != SyncDirection.ONE_WAY_UP &&
                it.source == source &&
                (kind == null || it.kind == kind)
        }

    /**
     * Spam guard. Changes within MIN_GAP_MS of the last queued pull are not queued again, nor is
     * anything while a pull is already waiting. A clock that went backwards lets it through.
     * @param waiting  a pull is already queued
     */
    fun shouldQueue(waiting: Boolean, lastQueuedMs: Long, nowMs: Long): Boolean =
        !waiting && (lastQueuedMs <= 0L || nowMs - lastQueuedMs >= MIN_GAP_MS || nowMs < lastQueuedMs)

    /** Burst collapse, not a rate limiter. Two fast edits should become one network pull. */
    const val MIN_GAP_MS = 5_000L

    /** How long a sent endpoint stays trusted before it is sent again: one week. */
    const val RESEND_MS = 7L * 86_400_000L

    /**
     * Poll-interval policy.
     * chosen null  -> follow the mode: 6h with instant sync on, the default otherwise.
     * chosen set   -> the user's choice, unchanged.
     */
    fun checkEvery(chosen: CheckEvery?, instantOn: Boolean): CheckEvery =
        chosen ?: if (instantOn) CheckEvery.HOURS_6 else CheckEvery.DEFAULT

    /**
     * The home-card chip across links: the best state any link reaches wins, in the order
     * ON, STARTING, NEEDS_NTFY, NOT_ON_SERVER, OFF. An empty list gives NONE.
     */
    fun overall(states: List<State>): State {
        if (states.isEmpty()) return State.NONE
        // Only the first state in this list that appears anywhere in states is returned. For
        // example, [OFF, STARTING] gives STARTING.
        val order = listOf(State.ON, State.STARTING, State.NEEDS_NTFY, State.NOT_ON_SERVER, State.OFF)
        // The OFF fallback is reached only when the list holds nothing from order, for example a
        // list made only of NONE.
        return order.firstOrNull { it in states } ?: State.OFF
    }

    /**
     * Should the current endpoint be sent to the server? Yes when it differs from the last one
     * sent, when the server reports it off, or when the last send is older than RESEND_MS.
     */
    fun needsSend(endpoint: String?, sent: String?, sentAtMs: Long, serverOn: Boolean?, nowMs: Long): Boolean =
        when {
            endpoint.isNullOrBlank() -> false // nothing to send
            endpoint != sent -> true          // changed: send now, don't wait out the week
            // A server that says it is off gets the endpoint again even inside the week. A null
            // serverOn means unknown and falls through to the timing check.
            serverOn == false -> true
            else -> nowMs - sentAtMs > RESEND_MS || nowMs < sentAtMs // week up, or clock went backwards
        }
}
