/*
 * Decides which local files a one-way download mirror may delete, using the local tree, the server
 * listing, the sync records and a persisted pending map. The caller must store the returned
 * pending map and pass it back on the next pass, since each missing file's sightings carry forward
 * through it. A removal waits out the grace window, and the brake holds it back until the caller
 * passes approved or declined. Helpers build the user-facing messages and list parent folders of
 * removed paths.
 */
package org.zalvotix.libresync.core

/**
 * Policy for removing local files when they vanish from the server in a one-way mirror
 * ([FolderPair.mirrorDeletes]).
 *
 * A flaky listing or a genuinely emptied server can make files look missing, and a mirror
 * that obeys it deletes the whole folder. So this object answers "which files may
 * you remove?" under two guardrails:
 *
 * - **Grace.** A file must be sighted missing past a time window before it is removable.
 * - **Brake.** If too many files look ready to be removed at once, stop and ask.
 */
object MirrorDeletes {

    /** How long a missing file must have been missing once it was sighted
     *  [GRACE_MIN_SIGHTINGS] times. */
    const val GRACE_SHORT_MS = 60L * 60_000

    /** Sightings needed before the SHORT window can finish a file. */
    const val GRACE_MIN_SIGHTINGS: Int = 2

    /** After this long missing a file is due regardless of sightings. */
    const val GRACE_LONG_MS = 24L * 3_600_000

    /** Brake: above this many pending deletions in one pass, stop and ask. */
    const val BRAKE_COUNT = 20

    /** Brake: due / recorded files above this share forces a stop, once more than
     *  [BRAKE_MIN] files are due. */
    const val BRAKE_SHARE = 0.10
    const val BRAKE_MIN = 3

    /** Persisted: when a path was first and last seen missing (epoch ms), and how often. */
    data class Pending(val firstMs: Long, val lastMs: Long, val sightings: Int)

    /** The outcome of one pass over a folder. */
    data class Decision(
        /** Safe to delete now, in this cycle. */
        val remove: List<String>,
        /** Missing from the server but since CHANGED here, so never removed. */
        val keptChanged: List<String>,
        /** Candidates still inside the grace window. */
        val pending: Map<String, Pending>,
        /** Candidates the brake refused to touch this pass, awaiting your answer. */
        val ask: Int,
        /** The server lists no files although we hold records for files here, so the
         *  listing is not trusted and the pending map is returned unchanged. */
        val brokenListing: Boolean = false,
        /** Due paths dropped from the pending map because the removal was declined. */
        val release: List<String> = emptyList(),
    )

    /** Does mirror-deletion apply to this pair at all? */
    fun applies(pair: FolderPair): Boolean =
        pair.mirrorDeletes &&
            pair.direction == SyncDirection.ONE_WAY_DOWN &&
            pair.local != LocalTarget.Camera

    /**
     * Decides what a pass may do.
     *
     * A candidate is a local file we hold a [sync record][SyncRecord] marked as ours for
     * and the server no longer has. A file without such a record is never deleted.
     *
     * A changed candidate is taken out of contention entirely and reported in
     * [Decision.keptChanged].
     */
    fun decide(
        local: Map<String, LocalEntry>,
        remote: Map<String, RemoteEntry>,
        records: Map<String, SyncRecord>,
        pending: Map<String, Pending>,
        nowMs: Long,
        approved: Boolean = false,
        declined: Boolean = false,
    ): Decision {
        // Recorded paths that are not local directories.
        val held = records.keys.count { local[it]?.isDir != true }
        // Records exist but the server lists no files at all: treat the listing as broken.
        val listingBroken = held > 0 && remote.values.none { !it.isDir }
        // Records with no local entry also count toward held, because a missing entry is not a
        // directory; the incoming pending map is returned untouched and nothing is removed.
        if (listingBroken) return Decision(emptyList(), emptyList(), pending, 0, brokenListing = true)

        val kept = ArrayList<String>()
        val next = HashMap<String, Pending>()
        val due = ArrayList<String>()

        for ((path, rec) in records) {
            val l = local[path] ?: continue
            if (l.isDir) continue
            if (remote.containsKey(path)) continue            // still on the server, fine
            if (!rec.ours) continue                           // not placed by us

            if (SyncPlanner.localChanged(l, rec)) {
                // Changed here: kept, and left out of the pending map.
                kept += path
                continue
            }

            // Sightings rise only when nowMs is later than the last sighting, so two passes with
            // the same timestamp count once, while firstMs keeps the window running from the first
            // sighting.
            val seen = pending[path]
                ?.let { Pending(it.firstMs, nowMs, it.sightings + if (nowMs > it.lastMs) 1 else 0) }
                ?: Pending(nowMs, nowMs, 1)
            next[path] = seen
            if (isDue(seen, nowMs)) due += path
        }

        // With 100 held records, 11 due files trip the share rule (11 > 3 and 11 > 10.0), 21 trip
        // the count rule at any share, and 3 never trip the share rule.
        val brake = due.size > BRAKE_COUNT ||
            (due.size > BRAKE_MIN && due.size > held * BRAKE_SHARE)

        // Released paths leave the pending map, so if they are still missing later they restart
        // the grace window from a fresh first sighting.
        if (brake && declined && !approved) {
            // Declined: drop the due paths from the pending map instead of asking again.
            due.forEach { next.remove(it) }
            return Decision(emptyList(), kept.sorted(), next, 0, release = due.sorted())
        }
        if (brake && !approved) {
            // The due paths stay in the pending map, so the next pass finds them due again and
            // asks again.
            return Decision(emptyList(), kept.sorted(), next, ask = due.size)
        }
        due.forEach { next.remove(it) }
        return Decision(due.sorted(), kept.sorted(), next, 0)
    }

    /**
     * A file first seen missing at t and again at t+10 min is due at t+60 min; one seen only once
     * is due at t+24 h.
     */
    fun isDue(p: Pending, nowMs: Long): Boolean =
        nowMs - p.firstMs >= GRACE_LONG_MS ||
            (p.sightings >= GRACE_MIN_SIGHTINGS && nowMs - p.firstMs >= GRACE_SHORT_MS)

    /** "Removed N videos deleted on the server". */
    fun removedText(kind: FolderKind, n: Int): String =
        "Removed $n ${noun(kind, n)} deleted on the server"

    /** "N videos were removed on the server. Remove them here too?" for the brake case. */
    fun askText(kind: FolderKind, n: Int): String =
        "$n ${noun(kind, n)} ${if (n == 1) "was" else "were"} removed on the server. " +
            "Remove ${if (n == 1) "it" else "them"} here too?"

    private fun noun(kind: FolderKind, n: Int): String {
        val (s, p) = when (kind) {
            FolderKind.MUSIC -> "song" to "songs"
            FolderKind.VIDEO -> "video" to "videos"
            FolderKind.PHOTOS -> "photo" to "photos"
            FolderKind.OTHER -> "file" to "files"
        }
        // Any count other than one, including zero, takes the plural.
        return if (n == 1) s else p
    }

    /**
     * All parent folders of the paths in [removed], deepest first, never the root.
     */
    fun emptiedFolders(removed: List<String>): List<String> {
        val dirs = HashSet<String>()
        for (p in removed) {
            // For "a/b/c.mp3" this adds "a/b" then "a"; a path without a slash adds nothing, and
            // shared parents collapse in the set.
            var d = p.substringBeforeLast('/', "")
            while (d.isNotEmpty()) { dirs += d; d = d.substringBeforeLast('/', "") }
        }
        // Sorting by slash count puts "a/b" before "a"; folders of equal depth have no set order.
        return dirs.sortedByDescending { it.count { c -> c == '/' } }
    }
}
