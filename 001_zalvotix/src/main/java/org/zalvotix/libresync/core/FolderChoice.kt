/*
 * Turns a server folder listing into folder pairs and sums what enabled download pairs still need.
 * all rebuilds the list in listing order, reusing existing pairs matched by id and resetting
 * enabled bits through allOn; pickUp only appends pairs for folders not seen yet. Both treat the
 * camera one-way-up pair apart, so photo upload follows photosOn.
 */
package org.zalvotix.libresync.core

/**
 * The folder screen's logic: the default pick mode, which folder pairs a pick produces, and how
 * much a backup has still to pull down.
 */
object FolderChoice {
    /** The pick mode to start from: everything for a ZalvoTix remote, otherwise choose. */
    fun defaultMode(isZalvoTix: Boolean): FolderMode =
        if (isZalvoTix) FolderMode.ALL else FolderMode.CHOOSE

    /** Photo upload: a one-way-up pair anchored on the camera folder. */
    fun isPhotoUpload(p: FolderPair): Boolean =
        p.direction == SyncDirection.ONE_WAY_UP && p.local == LocalTarget.Camera

    /**
     * The "mirror the remote" pick: one pair per server folder, taken from [existing] when a pair
     * with the same id is already there, otherwise from [suggest]. The listed pairs get their
     * enabled bits from [allOn]; existing pairs not in the listing are kept after them.
     */
    fun all(
        existing: List<FolderPair>,
        folders: List<ServerFolder>,
        suggest: (ServerFolder) -> FolderPair,
        photosOn: Boolean,
    ): List<FolderPair> {
        // If existing holds two pairs with one id, the last one wins here.
        val byId = existing.associateBy { it.id }
        // The suggestion is used only for its id; a matching existing pair replaces it whole,
        // keeping its local side and direction, and only enabled is rewritten.
        val fresh = allOn(folders.map { f -> suggest(f).let { byId[it.id] ?: it } }, photosOn)
        val freshIds = fresh.map { it.id }.toSet()
        // Example: existing A, B and listing B, C give B, C, then A, with A's enabled bit
        // untouched.
        return fresh + existing.filter { it.id !in freshIds }
    }

    /**
     * The mirror's enabled bits: the photo-upload pair is on when it already was or when photos
     * are wanted; every other pair is on exactly when it has a local side.
     */
    fun allOn(pairs: List<FolderPair>, photosOn: Boolean): List<FolderPair> =
        pairs.map {
            when {
                // An existing photo pair is never switched off here, even when photosOn is false.
                isPhotoUpload(it) -> it.copy(enabled = it.enabled || photosOn)
                else -> it.copy(enabled = it.local != LocalTarget.None)
            }
        }

    /**
     * Re-evaluating a pick: anything but [FolderMode.ALL] keeps [existing] untouched. For ALL,
     * the existing pairs are kept as they are and server folders not known yet are added as
     * suggestions after them.
     */
    fun pickUp(
        mode: FolderMode,
        existing: List<FolderPair>,
        folders: List<ServerFolder>,
        suggest: (ServerFolder) -> FolderPair,
        photosOn: Boolean,
    ): List<FolderPair> {
        // Modes other than ALL return the same list instance, not a copy.
        if (mode != FolderMode.ALL) return existing
        val known = existing.map { it.id }.toSet()
        // Only new pairs get enabled bits; unlike all, existing pairs keep theirs and stay in
        // front.
        val fresh = folders.map(suggest).filter { it.id !in known }
            // A new photo pair is on only when photos are wanted; any other new pair is on
            // exactly when it has a local side.
            .map {
                if (isPhotoUpload(it)) it.copy(enabled = photosOn)
                else it.copy(enabled = it.local != LocalTarget.None)
            }
        return existing + fresh
    }

    /** Bytes still to pull down, and how many pull folders had no known size. */
    data class Total(val bytes: Long, val unknown: Int)

    /**
     * What the backup has still to pull down, summed across the enabled pairs that are not
     * one-way-up, with the pairs missing from [sizes] counted apart.
     */
    fun downTotal(pairs: List<FolderPair>, sizes: Map<String, Long>): Total {
        var bytes = 0L
        var unknown = 0
        for (p in pairs) {
            if (!p.enabled || p.direction == SyncDirection.ONE_WAY_UP) continue
            val size = sizes[p.id]
            // Example: enabled pull pairs a (size 10) and b (no size) give Total(10, 1); an empty
            // list gives Total(0, 0).
            if (size == null) unknown++ else bytes += size
        }
        return Total(bytes, unknown)
    }
}
