/*
 * Follows server-side moves by pairing each new server file with a known local file that vanished
 * from the server, then moving the local file into place. The constructor fixes three things: the
 * vanished set, the untouched candidates grouped by size, and a count of new server files per etag
 * and size. take may run concurrently, so taken, movedFrom and records are only touched under
 * locks. tidy runs after the takes and reads movedFrom.
 */
package org.zalvotix.libresync.core

/**
 * Spots a file that was moved or renamed on the server and follows the move
 * on this device instead of downloading it again.
 */
class ServerMoves(
    private val local: LocalStore,
    private val remote: RemoteStore,
    private val localMap: Map<String, LocalEntry>,
    private val remoteMap: Map<String, RemoteEntry>,
    onServer: Set<String>,
    private val prev: Map<String, SyncRecord>,
    direction: SyncDirection,
) {
    // A known file that is still a file on this device but gone from the server.
    private val vanished = if (direction == SyncDirection.ONE_WAY_UP) emptySet()
        else prev.keys.filterTo(HashSet()) { p ->
            val l = localMap[p] ?: return@filterTo false
            // A path counts only while its local entry is a file and onServer lacks it; ONE_WAY_UP
            // always leaves the set empty.
            !l.isDir && p !in onServer
        }

    // Candidates for the move check: a vanished file untouched on this device,
    // still the size the server last handed out, keyed by that size.
    private val movable: Map<Long, List<String>> =
        vanished.filter { p ->
            val s = prev.getValue(p); val m = localMap.getValue(p)
            // Example: an unchanged local file of 4096 bytes whose record says remoteSize 4096
            // lands in movable[4096].
            !SyncPlanner.localChanged(m, s) && m.size == s.remoteSize
        }.sorted().groupBy { prev.getValue(it).remoteSize }

    // How many new server files share each etag and size.
    private val newByEtag = remoteMap.values
        .filter { !it.isDir && it.path !in localMap && it.path !in prev }
        .groupingBy { it.etag to it.size }.eachCount()

    // A source path must not be followed twice.
    private val taken = HashSet<String>()
    private val movedFrom = ArrayList<String>()

    /**
     * Follow the match for [path], if there is one. A hit moves the local
     * file to [path], stores its new record in [records] and returns true.
     */
    fun take(path: String, records: MutableMap<String, SyncRecord>, meter: Meter): Boolean {
        // Only paths with neither a local entry nor a record can be the target of a move.
        if (path in localMap || path in prev) return false
        val r = remoteMap[path] ?: return false
        if (r.isDir) return false

        val candidates = synchronized(taken) {
            movable[r.size]?.filter { it !in taken }
        } ?: return false
        if (candidates.isEmpty()) return false

        // A unique etag and size are proof enough; otherwise the copies are read
        val byEtag = r.etag?.let { e ->
            candidates.filter { prev.getValue(it).remoteEtag == e }
        }.orEmpty()
        val from = when {
            // A match is taken without reading content only when exactly one candidate has this
            // etag and exactly one new server file has this etag and size.
            byEtag.size == 1 && newByEtag[r.etag to r.size] == 1 -> byEtag.single()
            // Otherwise, sizes that FoundCopy won't sample get no follow.
            !FoundCopy.worthSampling(r.size) -> return false
            else -> {
                // Compare each candidate against pieces of the server copy
                val pieces = FoundCopy.Pieces(remote, r, meter)
                // Zero or several matching candidates mean no follow.
                candidates.filter { matches(it, pieces) }.singleOrNull() ?: return false
            }
        }

        // Another take may have claimed this source after the filter; losing that race returns
        // false.
        if (!synchronized(taken) { taken.add(from) }) return false
        val moved = local.move(from, path) ?: return false
        synchronized(records) {
            // Carries ours over from a record already written this pass, else from prev.
            val base = records.remove(from) ?: prev.getValue(from)
            records[path] = SyncRecord(path, r.etag, r.mtime, r.size, moved.mtime, moved.size, base.ours)
        }
        synchronized(taken) { movedFrom.add(from) }
        return true
    }

    private fun matches(from: String, pieces: FoundCopy.Pieces): Boolean =
        try {
            FoundCopy.matches(local, from, pieces)
        } catch (e: Exception) {
            // A read that only fails because [from] was already taken by
            // another follow counts as no match
            if (e is TransferStopped || synchronized(taken) { from !in taken }) throw e
            false
        }

    /**
     * Whether [dir] holds local files and every one of them is gone from
     * the server.
     */
    fun leftBehind(dir: String): Boolean {
        val inside = localMap.values.filter { !it.isDir && it.path.startsWith("$dir/") }
        // A folder with no local files gives false.
        return inside.isNotEmpty() && inside.all { it.path in vanished }
    }

    /**
     * Drop the folders the follows emptied out, unless the server still
     * has them.
     */
    fun tidy() {
        // Copying under the lock keeps concurrent takes from changing the list mid-loop.
        for (dir in MirrorDeletes.emptiedFolders(synchronized(taken) { movedFrom.toList() })) {
            if (dir in remoteMap) continue
            try { local.removeEmptyDir(dir) } catch (_: Exception) {}
        }
    }
}
