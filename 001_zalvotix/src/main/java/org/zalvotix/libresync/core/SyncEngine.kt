/*
 * Reconciles a local store with a remote store in one pass. run() loads the saved records, lists
 * both sides (or rebuilds the remote side from those records) and filters paths. It then asks
 * SyncPlanner for actions and trims them for held-back uploads, server moves, case clashes and
 * links. The inner Pass carries out the actions, inline or on worker threads, sharing the records
 * map, counters and progress state under locks while a ticker thread reports progress. Afterwards
 * server moves are tidied, mirror deletions may run, records are saved and leftover partial
 * downloads are pruned; downloads resume through a partial log.
 */
package org.zalvotix.libresync.core

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.zalvotix.libresync.auth.SignInRequiredException
import org.zalvotix.libresync.webdav.AuthRejectedException

/**
 * Reconciles one local folder with one remote folder.
 *
 * Up to [SyncOptions.parallel] files move at once. With parallelism of one this is
 * a plain loop.
 */
class SyncEngine(
    private val local: LocalStore,
    private val remote: RemoteStore,
    private val state: StateStore,
    private val tempDir: File,
    private val direction: SyncDirection,
    private val conflictStamp: () -> String,
    private val options: SyncOptions = SyncOptions()
) {
    private companion object {
        /**
         * Reason text shared by the skip entries for links themselves and for everything found
         * under them.
         */
        const val LINK_WHY = "a link, not synced"

        /**
         * Every temp copy made by tempFor starts with this, which is how dropPartials tells its
         * own temp files apart from anything else in tempDir.
         */
        const val TEMP_PREFIX = "dl-"

        /** Prefix of partial-log keys that belong to temp copies. */
        const val TEMP_KEY = "temp:"

        /**
         * 256 KiB (262144 bytes), used both for copying temp files into place and for reading
         * files while digesting.
         */
        const val BUFFER = 256 * 1024

        /** Consecutive connection failures before the pass gives up instead of
         *  failing every remaining file one by one. */
        const val LOST_AFTER = 6
    }

    /** What has started arriving and how far it got, so a download can resume. */
    private val partials = PartialLog(File(tempDir, "partials.json"))

    /** Run the whole sync once and return what happened. */
    fun run(): SyncReport {
        // Loaded first because the planner, the held-back upload count, ServerMoves, the mirror
        // and the carried-forward records all read it.
        val prev = state.load()

        // Download-only from the saved records, with no mirror: nothing to do.
        if (direction == SyncDirection.ONE_WAY_DOWN && options.remoteFromState && options.mirror == null) {
            // Returns before anything is listed, so the state is not rewritten and leftover
            // partials are left as they are.
            return SyncReport(0, 0, 0, emptyList(), emptyList())
        }

        val localAll = local.list()
        // With remoteFromState the remote side is rebuilt from the saved records instead of being
        // listed, so nothing new on the server can appear.
        val remoteAll = if (options.remoteFromState) remoteFromRecords(prev) else remote.list()

        // Folders always pass; plain files have to be under the path filter.
        val keep = { e: Map.Entry<String, Any?> ->
            SafePath.ok(e.key) && !TransferNames.isTemp(e.key) &&
                (isDirEntry(e.value) || options.pathFilter(e.key))
        }

        // The same filter applies to both sides, so unsafe paths and transfer temp names never
        // reach the planner from either end.
        val localMap = localAll.filter(keep)
        val remoteMap = remoteAll.filter(keep)

        // Files the server holds that this sync leaves out.
        val leftOnServer = remoteAll.count { (p, v) ->
            !v.isDir && !remoteMap.containsKey(p) && !TransferNames.isTemp(p)
        }

        // Planning sees only the filtered maps, so paths outside the filter produce no action even
        // when prev still holds a record for them.
        val actions = SyncPlanner.plan(localMap, remoteMap, prev, direction)

        // New uploads beyond the limit are held back.
        val deferred = NewUploads.held(
            actions, prev, remoteMap.keys, direction, options.newUploadLimit)

        // Gets the unfiltered remote key set as well, so a move can be recognised even when the
        // other name lies outside the filter.
        val moves = ServerMoves(local, remote, localMap, remoteMap, remoteAll.keys, prev, direction)

        // Names on the server this phone would treat as one file: only one of them
        // is fetched, the rest are skipped.
        val clash = NameClash.losers(localMap, remoteMap) { local.caseInsensitive }

        // Anything at or under a link is skipped rather than synced.
        val links = local.links()
        // For a link "a/b" this matches "a/b" and "a/b/c" but not "a/bc", because of the added
        // slash.
        val underLink = { p: String -> links.any { p == it || p.startsWith("$it/") } }
        val skipLink = { p: String -> SyncAction.Skip(p, LINK_WHY) }

        // Order matters: held-back paths vanish entirely, then folder creations that ServerMoves
        // leaves behind are dropped, then the case-clash test runs before the link test, so a
        // clashing download under a link is reported with the clash reason.
        var plan: List<SyncAction> =
            actions
                .filterNot { it.path in deferred }
                .filterNot { it is SyncAction.MkRemoteDir && moves.leftBehind(it.path) }
                .map {
                    when {
                        it is SyncAction.Download && it.path in clash ->
                            SyncAction.Skip(it.path, NameClash.WHY)
                        // Existing skips keep their own reason even when they sit under a link.
                        it !is SyncAction.Skip && underLink(it.path) -> skipLink(it.path)
                        else -> it
                    }
                }

        // The links themselves are reported first.
        plan = (links.sorted().map(skipLink)) + plan

        // Only records for paths still seen on either side are carried forward.
        val records = LinkedHashMap<String, SyncRecord>()
        // Records for paths now missing from both filtered maps are dropped here; the records map
        // then passes to the Pass and the mirror, which both change it in place.
        for ((p, rec) in prev) {
            if (!localMap.containsKey(p) && !remoteMap.containsKey(p)) continue
            records[p] = rec
        }

        // The Pass writes into records as files finish, so the map saved later reflects every
        // completed transfer.
        val pass = Pass(localMap, remoteMap, records, plan, moves)
        pass.go()
        // Runs even when the pass stopped early or lost the connection.
        moves.tidy()

        // Mirror deletions only after a full, uninterrupted pass against a real listing.
        val m = options.mirror
        // A stopped or lost pass, or a listing rebuilt from records, could make files look gone
        // from the server that are not, so no mirror deletions run then.
        val mirrored = if (m != null && !pass.stopped && !pass.lost && !options.remoteFromState)
            // pass.errors is handed over so removal failures join the transfer errors in the same
            // report.
            mirror(m, localMap, remoteMap, records, pass.errors)
        else Mirrored()

        // Saved after the mirror so its record removals and releases are written too.
        state.save(records)

        // Partials not still owed a download are dropped.
        dropPartials(pass.unfinished.toSet())

        return SyncReport(
            pass.uploaded.get(),
            pass.downloaded.get(),
            pass.conflicts.get(),
            pass.skipped.toList(),
            pass.errors.toList(),
            leftOnServer,
            pass.stopped,
            pass.lowSpace,
            pass.replaced.get(),
            deferred.size,
            mirrored.removed,
            mirrored.kept,
            mirrored.ask,
            mirrored.pending,
            pass.lost,
            pass.failed.toList()
        )
    }

    /** A failure in plain words. */
    private fun plainReason(e: Throwable, why: String): String = when (e) {
        is SocketTimeoutException -> "The server took too long to answer"
        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException -> "Couldn't reach the server"
        is SocketException -> "The connection dropped"
        else -> why.substringAfter(": ", why)
    }

    /** Did the link go away, rather than this one file going wrong. */
    private fun isConnectionTrouble(e: Throwable): Boolean =
        e is ConnectException || e is UnknownHostException ||
            e is NoRouteToHostException || e is SocketTimeoutException ||
            e is SocketException

    /**
     * Outcome of the mirror step; the defaults mean nothing was removed, kept or pending.
     */
    private data class Mirrored(
        val removed: List<String> = emptyList(),
        val kept: List<String> = emptyList(),
        val ask: Int = 0,
        val pending: Int = 0
    )

    /** Remove what [MirrorDeletes] decides is gone from the server. Whatever cannot
     *  be removed yet stays on the pending log. */
    private fun mirror(
        m: MirrorRun,
        localMap: Map<String, LocalEntry>,
        remoteMap: Map<String, RemoteEntry>,
        records: MutableMap<String, SyncRecord>,
        errors: MutableList<String>
    ): Mirrored {
        /**
         * MirrorDeletes decides from the filtered maps, the carried-forward records and the
         * pending log with the approved and declined sets.
         */
        val d = MirrorDeletes.decide(localMap, remoteMap, records, m.pending, m.nowMs, m.approved, m.declined)

        // An incomplete listing is not proof of anything: delete nothing against it.
        if (d.brokenListing) return Mirrored(pending = m.pending.size)

        /**
         * Released paths keep their record but are marked as not written by this sync.
         */
        for (p in d.release) {
            records[p]?.let { records[p] = it.copy(ours = false) }
        }
        /**
         * A kept file that changed loses its record entirely, so the next plan treats it afresh.
         */
        for (p in d.keptChanged) records.remove(p)

        val removed = ArrayList<String>()
        /**
         * Removes only through the local store; the record goes only when the removal reports
         * success.
         */
        for (p in d.remove) {
            // A stop request ends the loop; the paths not reached fall into the pending map below.
            if (options.shouldStop()) break
            try {
                if (local.remove(p)) {
                    records.remove(p)
                    removed.add(p)
                } else {
                    // A false return is a failure of its own, separate from an exception, and the
                    // record is kept.
                    errors.add("$p: could not remove it from this phone")
                }
            } catch (e: Exception) {
                errors.add("$p: could not remove it from this phone (${e.message ?: e.javaClass.simpleName})")
            }
        }
        // Then the folders the removals left empty.
        for (dir in MirrorDeletes.emptiedFolders(removed)) {
            // Failing to remove an emptied folder is ignored; the folder simply stays.
            try { local.removeEmptyDir(dir) } catch (_: Exception) {}
        }

        /**
         * Map addition lets the right side win on equal keys, so a failed removal replaces any
         * entry d.pending had for it. A path already waiting keeps its m.pending entry; a new one
         * starts with nowMs for both times and a count of 1.
         */
        val pending = d.pending +
            d.remove.filterNot { it in removed }.associateWith {
                // One already waiting keeps its entry.
                m.pending[it] ?: MirrorDeletes.Pending(m.nowMs, m.nowMs, 1)
            }
        // Written even when nothing was deleted.
        try { m.save(pending) } catch (_: Exception) {
            // Not fatal to the sync.
        }
        /**
         * The pending count is the size of the saved map, not of the paths that failed this time.
         */
        return Mirrored(removed, d.keptChanged, d.ask, pending.size)
    }

    /** Keep the part only of a file this sync still owes. */
    private fun dropPartials(keep: Set<String>) {
        // Everything here is best effort; an exception partway leaves the remaining leftovers
        // until a later run.
        try {
            // Partial files kept by the local store for paths no longer owed are discarded.
            for (p in local.partials()) if (p !in keep) local.discardPartial(p)
            // Log keys for temp copies carry the "temp:" prefix, so "temp:a/b" is compared as
            // "a/b" and both kinds are checked against the same set.
            for (k in partials.keys()) if (k.removePrefix(TEMP_KEY) !in keep) partials.done(k)
            // A temp file is deleted unless some owed path maps to that exact name through
            // tempFor; files in tempDir without the prefix, such as the partial log, are never
            // touched.
            tempDir.listFiles()
                ?.filter { it.name.startsWith(TEMP_PREFIX) }
                ?.filter { f -> keep.none { tempFor(it).name == f.name } }
                ?.forEach { it.delete() }
        } catch (_: Exception) {
            // Junk left behind, not a failure.
        }
    }

    /**
     * The keep filter is typed over Any? so one lambda serves both maps; any other value counts as
     * a plain file and must pass the path filter.
     */
    private fun isDirEntry(v: Any?): Boolean = when (v) {
        is LocalEntry -> v.isDir
        is RemoteEntry -> v.isDir
        else -> false
    }

    /** Size a planned transfer will move, for the space guard and the progress bar. */
    private fun sizeOf(a: SyncAction, l: Map<String, LocalEntry>, r: Map<String, RemoteEntry>): Long =
        when (a) {
            is SyncAction.Download -> r[a.path]?.size ?: 0L
            is SyncAction.Upload -> l[a.path]?.size ?: 0L
            is SyncAction.Conflict -> (r[a.path]?.size ?: 0L) + (l[a.path]?.size ?: 0L)
            else -> 0L
        }

    /** What each file was left looking like — enough for the planner to act on. */
    private fun remoteFromRecords(prev: Map<String, SyncRecord>): Map<String, RemoteEntry> =
        prev.mapValues { (p, s) -> RemoteEntry(p, false, s.remoteEtag, s.remoteMtime, s.remoteSize) }

    /**
     * Returns true only when bytes were written to the local file, and false when an existing file
     * already had the same content.
     */
    private fun download(
        p: String,
        localMap: Map<String, LocalEntry>,
        remoteMap: Map<String, RemoteEntry>,
        records: MutableMap<String, SyncRecord>,
        meter: Meter
    ): Boolean {
        // A planned download whose path is gone from the remote map fails as an ordinary per-file
        // error.
        val r = remoteMap[p] ?: throw IOException("missing on server")

        // Stream straight to the destination: no temp file and no read-back.
        val l = localMap[p]
        // With no local entry there is nothing to compare against, so the server copy is written
        // straight into place and always counts as a download.
        if (l == null) {
            put(records, recordFor(p, r, fetchInto(p, r, meter)))
            return true
        }

        // Existing file: the content may equal ours, so download to a temp first,
        // then overwrite only if it actually differs.
        val tmp = fetchToTemp(p, r, meter)
        // fetchToTemp sits outside this try, so a failed fetch keeps its temp file and log entry
        // to resume from; once the temp is complete it is removed whichever way the comparison
        // ends.
        try {
            // Both sides are hashed in full with SHA-256, so an equal size and date are not enough
            // to skip the write.
            if (digest(tmp) != digest(local.openRead(p))) {
                put(records, recordFor(p, r, local.write(p) { out -> tmp.inputStream().use { it.copyTo(out, BUFFER) } }))
                return true
            }
            // Identical content: just record what we now know about both sides
            // without transferring it.
            synchronized(records) {
                // Keeps the ours flag of any existing record, or false when there was none, while
                // refreshing both sides' identity.
                records[p] = recordFor(p, r, l).copy(ours = records[p]?.ours ?: false)
            }
            return false
        } finally {
            tmp.delete()
            partials.done(TEMP_KEY + p)
        }
    }

    /**
     * Fetch [p] into its real place on this device, picking up a copy that has
     * already started.
     */
    private fun fetchInto(p: String, r: RemoteEntry, meter: Meter): LocalEntry {
        // resumeFrom weighs the logged entry for p and the length already on disk; whatever offset
        // it returns is what the download is asked to start from.
        val from = partials.resumeFrom(p, r, local.partialLength(p))
        partials.started(p, r)
        // Written inside the write callback and read in the catch, so it survives the thrown
        // exception.
        var tooLong = false
        val entry = try {
            // writeResumable supplies an opener that takes a start offset, and the download
            // callback passes the offset the server actually began at.
            local.writeResumable(p) { open ->
                // Where this fetch started, so the message counts only its own bytes.
                var at = 0L
                // The etag is passed with the request alongside the resume offset.
                remote.download(p, from, r.etag) { start ->
                    at = start
                    meter.resumed(start)
                    meter.output(open(start))
                }
                // The meter total includes the resumed start: with size 1000, a resume at 400 and
                // 900 reached, the message reads 500 of 600 bytes.
                val got = meter.bytes
                // A size of zero or below skips the length check.
                if (r.size > 0 && got != r.size) {
                    // Only an overlong result is thrown away; a short one keeps its partial so the
                    // next run can carry on from it.
                    tooLong = got > r.size
                    throw IOException(
                        "arrived incomplete (${got - at} of ${r.size - at} bytes), will carry on"
                    )
                }
            }
        } catch (e: IOException) {
            // One that arrived too long has grown wrong; the next try must not
            // resume from it.
            if (tooLong) { local.discardPartial(p); partials.done(p) }
            throw e
        }
        // The log entry is cleared only after success; on failure it stays for the next attempt.
        partials.done(p)
        return entry
    }

    /** The same, for a temp copy that following code still has to read. */
    private fun fetchToTemp(p: String, r: RemoteEntry, meter: Meter): File {
        // The temp name depends only on the path, so a later run finds the same file to resume.
        val tmp = tempFor(p)
        tempDir.mkdirs()
        val key = TEMP_KEY + p
        // The existing temp length is offered as the resume point; a missing temp means starting
        // at 0.
        val from = partials.resumeFrom(key, r, if (tmp.isFile) tmp.length() else 0L)
        partials.started(key, r)
        // Captured from the callback so the stream is closed even when the download throws.
        var wrote: OutputStream? = null
        try {
            remote.download(p, from, r.etag) { start ->
                meter.resumed(start)
                meter.output(FileAt.open(tmp, start)).also { wrote = it }
            }
        } finally {
            wrote?.close()
        }
        // Failure has to reach the caller, or the digest afterwards runs against a
        // file that was never fully written.
        if (r.size > 0 && tmp.length() != r.size) {
            // One that arrived too long has grown wrong; resuming would carry it on.
            if (tmp.length() > r.size) { tmp.delete(); partials.done(key) }
            // A short temp is kept with its log entry so a later call resumes from its length.
            throw IOException("arrived incomplete, will carry on")
        }
        return tmp
    }

    /**
     * Uploads under a condition that depends on what the listing saw, then records the server's
     * own view after upload.
     */
    private fun upload(
        p: String,
        localMap: Map<String, LocalEntry>,
        remoteMap: Map<String, RemoteEntry>,
        records: MutableMap<String, SyncRecord>,
        meter: Meter
    ) {
        // An upload planned for a path gone from the local map fails as an ordinary per-file
        // error.
        val l = localMap[p] ?: throw IOException("missing locally")
        val r = remoteMap[p]
        // Guard against clobbering a change made on the server mid-cycle:
        //  - new file → must not exist on the server yet
        //  - existing file with an ETag → overwrite only if it still matches
        //  - existing file with no ETag → plain put
        val cond = when {
            // A new path must not exist yet, so a file the server gained since the listing is not
            // overwritten.
            r == null -> UploadCondition.MustNotExist
            r.etag != null -> UploadCondition.IfMatch(r.etag)
            else -> UploadCondition.None
        }
        // The local file is opened lazily, only when the upload needs it.
        remote.upload(p, l.size, { meter.input(local.openRead(p)) }, cond, resumeKey(l))
        // Re-stat the server so the record stores its real identity, not assumed.
        val st = remote.stat(p) ?: throw IOException("uploaded but not visible on server")
        // The record pairs the re-stat result with the listed local entry.
        put(records, recordFor(p, st, l))
    }

    /**
     * Workers finish files concurrently, so every write to the shared records map goes through
     * this lock.
     */
    private fun put(records: MutableMap<String, SyncRecord>, r: SyncRecord) =
        synchronized(records) { records[r.path] = r }

    /** Key for resuming an upload; it changes when the local file's size or mtime does. */
    private fun resumeKey(l: LocalEntry) = "${l.size}-${l.mtime}"

    /** Both sides changed: keep the server's copy under a conflict name, then upload
     *  ours over the original. Returns true iff a conflict copy was created. */
    private fun resolveConflict(
        p: String,
        localMap: Map<String, LocalEntry>,
        remoteMap: Map<String, RemoteEntry>,
        records: MutableMap<String, SyncRecord>,
        created: MutableSet<String>,
        meter: Meter
    ): Boolean {
        // Both sides must still be in the listings, otherwise the conflict fails as a per-file
        // error.
        val r = remoteMap[p] ?: throw IOException("missing on server")
        val l = localMap[p] ?: throw IOException("missing locally")

        // The server copy is fetched to temp first because it is needed both for comparison and as
        // the conflict copy's content.
        val tmp = fetchToTemp(p, r, meter)
        try {
            // If local already equals remote, it's not a real conflict—finalize quietly.
            if (digest(tmp) == digest(local.openRead(p))) {
                // Equal content: refresh the record, keep its ours flag and report no conflict.
                synchronized(records) { records[p] = recordFor(p, r, l).copy(ours = records[p]?.ours ?: false) }
                return false
            }

            // A name is taken if it exists locally or was created by an earlier conflict in this
            // pass; the caller holds conflictLock so the created set is not shared mid-check.
            val copyName = ConflictNames.make(p, conflictStamp()) { it in localMap || it in created }
            // The server's version is written locally under the new name before anything is
            // uploaded.
            local.write(copyName) { out -> tmp.inputStream().use { it.copyTo(out, BUFFER) } }
            created.add(copyName)

            // The server copy exists here, so there is no MustNotExist case; without an etag the
            // upload is unconditional.
            val cond = if (r.etag != null) UploadCondition.IfMatch(r.etag) else UploadCondition.None
            remote.upload(p, l.size, { local.openRead(p) }, cond, resumeKey(l))
            val st = remote.stat(p) ?: throw IOException("uploaded but not visible on server")
            put(records, recordFor(p, st, l))
            // True means a conflict copy was written, which the caller counts.
            return true
        } finally {
            tmp.delete()
            partials.done(TEMP_KEY + p)
        }
    }

    /**
     * Built from the short hash of the path, giving the same file name for the same path on every
     * run.
     */
    private fun tempFor(p: String) = File(tempDir, TEMP_PREFIX + TransferNames.shortHash(p) + ".part")

    /**
     * Remote etag, mtime and size come from r, and local mtime and size from l.
     */
    private fun recordFor(p: String, r: RemoteEntry, l: LocalEntry) =
        SyncRecord(p, r.etag, r.mtime, r.size, l.mtime, l.size)

    private fun digest(f: File) = digest(f.inputStream())

    /**
     * The stream is closed by use when hashing ends, even on a read error.
     */
    private fun digest(input: InputStream): String = input.use { stream ->
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(BUFFER)
        while (true) {
            // Reads until end of stream, feeding only the bytes actually read in each call.
            val n = stream.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // Two lowercase hex digits per byte, so a SHA-256 digest gives a 64-character string.
        md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * One execution of the plan; its counters and lists are what run() reads back for the report
     * once go() returns.
     */
    private inner class Pass(
        val localMap: Map<String, LocalEntry>,
        val remoteMap: Map<String, RemoteEntry>,
        val records: MutableMap<String, SyncRecord>,
        val actions: List<SyncAction>,
        val moves: ServerMoves
    ) {
        /**
         * Atomic because workers update them concurrently.
         */
        val uploaded = AtomicInteger()
        val downloaded = AtomicInteger()
        val conflicts = AtomicInteger()

        /** Files that existed at the other end, not just new ones. */
        val replaced = AtomicInteger()
        /**
         * Synchronized lists because any worker may append to them.
         */
        val skipped = Collections.synchronizedList(mutableListOf<String>())
        val errors = Collections.synchronizedList(mutableListOf<String>())
        val failed = Collections.synchronizedList(mutableListOf<FileProblem>())
        /**
         * Read by workers through over and by the meter's stop check, so changes must be visible
         * across threads.
         */
        @Volatile
        var stopped = false

        /** Too many connection failures in a row. */
        @Volatile
        var lost = false

        /** Set once the space guard turns a file away; later files are skipped
         *  without asking again. */
        @Volatile
        var lowSpace = false
        /**
         * Guards networkFailures, fatal, the save counters and the space check together with
         * lowSpace and inFlight.
         */
        private val lock = Any()

        /** Mutated and iterated together; progress must read a coherent picture. */
        private val progressLock = Any()
        /**
         * Held for the whole of each conflict resolution, so conflicts run one at a time even with
         * several workers.
         */
        private val conflictLock = Any()
        private var filesDone = 0
        private var bytesDone = 0L
        /**
         * Fed by the meter's third callback; reported as a running total alongside the other
         * progress figures.
         */
        private val moved = AtomicLong()
        /**
         * Insertion order means that, without a current path, progress names the oldest file still
         * moving.
         */
        private val onTheWay = LinkedHashMap<String, ActiveFile>()
        /**
         * Bytes already promised by room to transfers still running; released in finally once each
         * ends.
         */
        private val inFlight = AtomicLong()
        /**
         * Conflict copy names made during this pass, so later conflicts avoid them.
         */
        private val created = HashSet<String>()
        private var sinceSave = 0
        private var savedAt = System.currentTimeMillis()

        /** How many files in a row failed at the connection rather than for themselves. */
        private var networkFailures = 0
        /**
         * The first throwable a worker hits; only the first is kept and it is rethrown after all
         * workers end.
         */
        private var fatal: Throwable? = null

        /** Files this sync still owes arriving. Cleared as each finishes, so whatever
         *  is left keeps its part to resume from. */
        val unfinished: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply {
            // Only downloads and conflicts leave partials behind, so only they are owed.
            actions.filter { it is SyncAction.Download || it is SyncAction.Conflict }
                .forEach { add(it.path) }
        }

        /**
         * Fixed at the start; the progress file count is measured against it.
         */
        private val transfers = actions.count(::isTransfer)
        /**
         * Mutable because a file found already in place takes its size off the total rather than
         * adding it to bytes done.
         */
        private var bytesTotal = actions.filter(::isTransfer).sumOf { sizeOf(it, localMap, remoteMap) }

        /**
         * Any of these ends the work: no new actions start, and workers stop claiming files.
         */
        private val over get() = stopped || lost || fatal != null

        /**
         * The initial report goes out before the ticker starts, so listeners get a zero state at
         * once.
         */
        fun go() {
            report()
            // The ticker repeats the latest picture every tickMs even when no bytes move; report
            // failures are swallowed so the loop keeps going.
            val tick = Thread {
                try {
                    while (true) {
                        Thread.sleep(options.tickMs)
                        runCatching { report() }
                    }
                } catch (_: InterruptedException) {
                }
            }.apply { isDaemon = true; name = "libresync-tick"; start() }

            try {
                work()
            } finally {
                // The ticker is interrupted out of its sleep, then joined until it has really
                // ended; an interrupt received while waiting is restored afterwards rather than
                // lost.
                tick.interrupt()
                var interrupted = false
                while (tick.isAlive) {
                    try {
                        tick.join()
                    } catch (_: InterruptedException) {
                        interrupted = true
                    }
                }
                if (interrupted) Thread.currentThread().interrupt()
            }
        }

        private fun work() {
            // Never more at once than the local store allows.
            val wanted = minOf(options.parallel, local.maxParallel).coerceAtLeast(1)
            // With parallelism above one, transfers are gathered for workers while everything else
            // runs inline first, in plan order; with one, every action runs inline in order.
            val files = ArrayList<SyncAction>()
            for (a in actions) {
                when {
                    wanted > 1 && isTransfer(a) -> files += a
                    !over -> step(a)
                }
            }
            if (files.isNotEmpty() && !over) {
                // Shared cursor: each worker claims the next index, so each file is taken once.
                val next = AtomicInteger()
                // Never more threads than files; with 3 files and parallel 8 only 3 start.
                val workers = (0 until minOf(wanted, files.size)).map { n ->
                    Thread {
                        try {
                            while (!over) {
                                // An index past the end gives null, which ends that worker.
                                val a = files.getOrNull(next.getAndIncrement()) ?: break
                                step(a)
                            }
                        } catch (t: Throwable) {
                            // Handed to the calling thread once the workers are done.
                            synchronized(lock) { if (fatal == null) fatal = t }
                        }
                    }.apply { isDaemon = true; name = "libresync-file-$n"; start() }
                }
                var interrupted = false
                // Each worker is joined until it has ended; an interrupt during the wait is
                // remembered and set again afterwards.
                for (w in workers) while (w.isAlive) {
                    try { w.join() } catch (_: InterruptedException) { interrupted = true }
                }
                if (interrupted) Thread.currentThread().interrupt()
            }
            // Progress so far is saved before a worker's failure goes up to the caller.
            fatal?.let { synchronized(records) { state.save(records) }; throw it }
        }

        private fun step(a: SyncAction) {
            // A stop request marks the whole pass stopped, and the action is not counted at all.
            if (options.shouldStop()) { stopped = true; return }

            // This file's own progress, shared by the bar and the meter.
            val transfer = isTransfer(a)
            val size = if (transfer) sizeOf(a, localMap, remoteMap) else 0L
            val isUpload = a is SyncAction.Upload

            // Non-transfers get a meter that reports nothing and never asks to stop.
            var meter = Meter({}, { false })
            if (transfer) {
                synchronized(progressLock) { onTheWay[a.path] = ActiveFile(a.path, 0L, size, isUpload) }
                // Bytes are clamped to the planned size, so a file that grows mid-transfer never
                // shows more than 100 percent.
                meter = Meter(
                    { b -> report(a.path) { onTheWay[a.path] = ActiveFile(a.path, b.coerceAtMost(size), size, isUpload) } },
                    { options.shouldStop() || over },
                    { moved.addAndGet(it) }
                )
                report(a.path)
            }

            // Whether bytes actually arrived, and whether the file was found already
            // in place without moving any.
            var arrived = false
            var found = false
            try {
                when (a) {
                    is SyncAction.MkRemoteDir -> remote.mkdir(a.path)
                    is SyncAction.MkLocalDir -> local.mkdir(a.path)

                    is SyncAction.Download -> {
                        // Already here, or moved on the server: nothing to fetch.
                        if (!adopt(a.path, meter) && !moves.take(a.path, records, meter)) {
                            // room reserves the size in inFlight before fetching; the finally
                            // below gives it back whether the download succeeded or threw.
                            if (room(a.path, size)) {
                                try {
                                    // Replaced counts only when a plain local file was there
                                    // before, not a folder or nothing.
                                    val existed = localMap[a.path]?.isDir == false
                                    if (download(a.path, localMap, remoteMap, records, meter)) {
                                        downloaded.incrementAndGet()
                                        if (existed) replaced.incrementAndGet()
                                        arrived = true
                                    }
                                    // Cleared even when the content turned out identical, since
                                    // nothing more is owed.
                                    unfinished.remove(a.path)
                                } finally {
                                    inFlight.addAndGet(-size)
                                }
                            }
                        } else {
                            // Adopted or taken from a server move: counted as done, but its size
                            // leaves the byte total.
                            found = true
                            unfinished.remove(a.path)
                        }
                    }

                    is SyncAction.Upload -> {
                        upload(a.path, localMap, remoteMap, records, meter)
                        uploaded.incrementAndGet()
                        arrived = true
                        // Counts as replacing only when a plain file existed on the server at
                        // listing time.
                        if (remoteMap[a.path]?.isDir == false) replaced.incrementAndGet()
                    }

                    is SyncAction.Conflict -> {
                        if (adopt(a.path, meter)) {
                            found = true
                            unfinished.remove(a.path)
                        } else if (room(a.path, size)) {
                            try {
                                // Serialised so two simultaneous conflicts can't pick
                                // the same stamped name.
                                synchronized(conflictLock) {
                                    if (resolveConflict(a.path, localMap, remoteMap, records, created, meter))
                                        conflicts.incrementAndGet()
                                }
                                unfinished.remove(a.path)
                            } finally {
                                inFlight.addAndGet(-size)
                            }
                        }
                    }

                    is SyncAction.Skip -> skipped.add("${a.path}: ${a.reason}")
                }

                // A transfer that got through proves the server answered.
                if (transfer) synchronized(lock) { networkFailures = 0 }
            } catch (_: TransferStopped) {
                // Paused or cancelled.
                if (!lost && fatal == null) stopped = true
                // Leaves the progress count and the periodic save untouched; the file is simply
                // dropped from the in-progress list.
                synchronized(progressLock) { onTheWay.remove(a.path) }
                return
            } catch (e: Exception) {
                // The sign-in is gone or refused; every later file would fail the same way.
                if (e is SignInRequiredException || e is AuthRejectedException) {
                    // Records are saved first; the throw then ends this worker and becomes the
                    // fatal error, or goes straight up when running inline.
                    synchronized(records) { state.save(records) }
                    throw e
                }
                val why = e.message ?: e.javaClass.simpleName
                errors.add("${a.path}: $why")
                // Only transfers get a plain-words entry for the user; every failure still lands
                // in errors.
                if (transfer) failed.add(FileProblem(a.path, plainReason(e, why)))

                // Give up once the connection keeps failing, rather than failing
                // every remaining file one by one.
                if (isConnectionTrouble(e)) synchronized(lock) {
                    // Consecutive failures across all threads; any successful transfer resets the
                    // count. The limit grows with parallelism: with parallel 8 it is max(6, 10) =
                    // 10.
                    networkFailures++
                    if (networkFailures >= maxOf(LOST_AFTER, options.parallel + 2)) lost = true
                }
            }

            // Failed transfers reach this point too, so they count as done and add their size to
            // bytes done.
            if (transfer) {
                report(null) {
                    onTheWay.remove(a.path)
                    filesDone++
                    if (found) bytesTotal -= size else bytesDone += size
                }
                if (arrived) synchronized(progressLock) {
                    // Only for files that actually wrote bytes, not identical or found ones.
                    options.onFile(FinishedFile(a.path, isUpload, size, System.currentTimeMillis()))
                }
            }

            // Persist periodically so an aborted run doesn't re-transfer much.
            synchronized(lock) {
                // Counts every action, transfers or not; whichever of the count or the elapsed
                // time reaches its limit first triggers a save.
                sinceSave++
                val elapsed = System.currentTimeMillis() - savedAt
                if (sinceSave >= options.saveEvery || elapsed >= options.saveEveryMs) {
                    synchronized(records) { state.save(records) }
                    sinceSave = 0
                    savedAt = System.currentTimeMillis()
                }
            }
        }

        /**
         * Take a file that already matches on both sides as synced, instead of
         * transferring it. Only for paths with no record yet.
         */
        private fun adopt(path: String, meter: Meter): Boolean {
            // Only paths with no record yet; a recorded path is left to the normal transfer.
            if (synchronized(records) { path in records }) return false
            val l = localMap[path]?.takeIf { !it.isDir } ?: return false
            val r = remoteMap[path]?.takeIf { !it.isDir } ?: return false
            if (l.size != r.size) return false
            // Sizes must match and FoundCopy must agree both on sampling and on the match itself
            // before the record is written.
            if (!FoundCopy.worthSampling(r.size)) return false
            if (!FoundCopy.matches(local, remote, r, meter)) return false
            // Not a file this sync wrote.
            put(records, recordFor(path, r, l).copy(ours = false))
            return true
        }

        /**
         * Example: 300 MB already promised and a 200 MB file asks the guard about 500 MB; if it
         * passes, inFlight becomes 500 MB.
         */
        private fun room(path: String, size: Long) = synchronized(lock) {
            when {
                // Already known to be short of room: stop asking.
                lowSpace -> { skipped.add("$path: the phone is nearly full"); false }
                options.spaceGuard(size + inFlight.get()) -> { inFlight.addAndGet(size); true }
                else -> { lowSpace = true; skipped.add("$path: the phone is nearly full"); false }
            }
        }

        /**
         * The change runs inside the same lock as the snapshot, so no listener sees half of an
         * update.
         */
        private fun report(current: String? = null, change: () -> Unit = {}) =
            // Serialised so snapshots are taken and delivered in order.
            synchronized(progressLock) {
                change()
                val moving = onTheWay.values.toList()
                // Bytes of files still moving are added to finished bytes, so the bar moves during
                // long transfers.
                val movingBytes = moving.sumOf { it.done }
                val path = current ?: moving.firstOrNull()?.path
                options.onProgress(
                    SyncProgress(
                        filesDone,
                        transfers,
                        bytesDone + movingBytes, bytesTotal,
                        path,
                        moving,
                        moved.get()
                    )
                )
            }

        /**
         * The three kinds that move file content; everything else runs without a meter or progress
         * entry.
         */
        private fun isTransfer(a: SyncAction) =
            a is SyncAction.Download || a is SyncAction.Upload || a is SyncAction.Conflict
    }
}
