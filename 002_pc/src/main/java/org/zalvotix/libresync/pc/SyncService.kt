/*
 * Runs this computer's background sync: one daemon thread takes requests from a queue, folds
 * everything queued at one wake-up into a single pass, and for each server checks its link,
 * refreshes who-am-I, picks a working address and then syncs each folder pair through SyncEngine.
 * A second thread watches for network changes and InstantPc pushes server changes, and both only
 * add requests to the same queue. Per-pair and per-source status live in two StateFlows that are
 * changed only under a lock, and pair status is written to status.json whenever a pair is not
 * running. start must be called once before anything is processed, and stop wakes the loop so it
 * can exit. A pass where some server or folder lost the network backs the next timer off.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.zalvotix.libresync.auth.LpClient
import org.zalvotix.libresync.core.Addresses
import org.zalvotix.libresync.core.CheckEvery
import org.zalvotix.libresync.core.FileLocalStore
import org.zalvotix.libresync.core.FolderKind
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.IdlePolicy
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.LpBox
import org.zalvotix.libresync.core.LpMe
import org.zalvotix.libresync.core.RecentFiles
import org.zalvotix.libresync.core.SharedState
import org.zalvotix.libresync.core.SpaceCheck
import org.zalvotix.libresync.core.SpeedMeter
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.core.SyncEngine
import org.zalvotix.libresync.core.SyncOptions
import org.zalvotix.libresync.core.SyncProgress
import org.zalvotix.libresync.core.SyncReport
import org.zalvotix.libresync.webdav.AuthRejectedException
import org.zalvotix.libresync.webdav.BasicAuth
import org.zalvotix.libresync.webdav.WebDavClient

/**
 * The computer's sync loop. It does
 *
 *   reachable? → who-am-I? (refresh the sign-in's knowledge)
 *              → reconcile local↔remote (SyncEngine) → write back the etag
 *
 * once on a timer, plus the live channel ([InstantPc]) to wake up early,
 * plus an immediate pass when the person asks or the network changes.
 */
class SyncService(
    private val paths: PcPaths,
    private val config: PcConfigStore,
    private val keys: PcKeys,
    private val log: PcLog,
    private val notify: (title: String, text: String) -> Unit = { _, _ -> },
) {
    // Seeded from status.json at construction, so the last results show before the first pass has
    // run.
    private val _pairs = MutableStateFlow(loadStatus())

    /** Live status, persisted when a run ends, kept hot while it runs. */
    val pairs: StateFlow<Map<String, PairStatus>> = _pairs.asStateFlow()

    // Not persisted, so reachability, lastMeMs and lastNetwork start empty after every restart.
    private val _sources = MutableStateFlow<Map<String, SourceStatus>>(emptyMap())

    /** Reachability, refreshed by each pass. */
    val sources: StateFlow<Map<String, SourceStatus>> = _sources.asStateFlow()

    /** Bumped whenever the sources or pairs change, so the window can reload them. */
    val configVersion = MutableStateFlow(0)

    // All covers every source and every folder kind; Source narrows to one source, and a null kind
    // means all of that source's folders; manual marks a request the person made.
    private sealed class Ask {
        data class All(val manual: Boolean) : Ask()
        data class Source(val id: String, val kind: FolderKind?, val manual: Boolean) : Ask()
    }

    // Unbounded; any thread may offer, and only the loop thread takes.
    private val queue = LinkedBlockingQueue<Ask>()

    // Read by the loop, the network watcher and the engine's shouldStop callback, hence volatile.
    @Volatile private var stopping = false

    /** Set from the tray; while it is set the loop skips its passes. */
    @Volatile private var paused = false
    // Non-null once start has run, and that is what makes a second start return early.
    private var worker: Thread? = null
    private var instant: InstantPc? = null
    // Zero means the first poll waits no time; failures counts passes in a row where some source
    // or folder lost the network.
    private var nextDueMs = 0L
    private var failures = 0

    fun start() {
        if (worker != null) return
        val t = Thread(::loop, "libresync-sync")
        t.isDaemon = true
        t.start()
        worker = t
        Thread(::watchNetwork, "libresync-network").apply {
            isDaemon = true
            start()
        }
        // Pushes become Source requests through onPush, and the second callback records whether
        // that source's live channel is up.
        InstantPc(config, keys, log, ::onPush) { sourceId, live ->
            setSource(sourceId) { it.copy(live = live) }
        }.also {
            it.start()
            instant = it
        }
    }

    fun stop(waitMs: Long = STOP_WAIT_MS) {
        stopping = true
        // Wakes the blocking poll, so the loop sees stopping now instead of at the next timer.
        queue.offer(Ask.All(false))
        instant?.stop()
        // Bounded wait; the thread is a daemon, so one still busy after this does not keep the
        // process alive.
        worker?.join(waitMs)
    }

    /** A button, one source, or everything. */
    fun syncNow(sourceId: String? = null) {
        // A null kind in the Source request means every folder kind of that source.
        queue.offer(if (sourceId == null) Ask.All(true) else Ask.Source(sourceId, null, true))
    }

    fun setPaused(p: Boolean) {
        paused = p
        if (!p) queue.offer(Ask.All(false)) // resuming, don't wait for the next tick
    }

    fun isPaused() = paused

    /** Opening the conflict list is looking at them, so the count goes back to zero. */
    fun conflictsSeen() {
        // The ids are taken from a snapshot first, then each is reset through setPair, which also
        // saves the status when the pair is not running.
        for (id in _pairs.value.filterValues { it.conflicts > 0 }.keys) {
            setPair(id) { it.copy(conflicts = 0) }
        }
    }

    /** "Try again" on a file that keeps failing. */
    fun retry(pairId: String) {
        setPair(pairId) { it.copy(failed = emptyList()) }
        // If no pair has this id, the source is null and syncNow asks for everything.
        syncNow(config.get().pairs.firstOrNull { it.id == pairId }?.source)
    }

    /** The config changed: listen at the new addresses, and look now. */
    fun configChanged() {
        // The channel is refreshed before the pass is queued, so it listens at the new addresses
        // as soon as it can.
        instant?.refresh()
        queue.offer(Ask.All(false))
    }

    /** The channel noticed the server changed: that source's places now. */
    private fun onPush(sourceId: String, kind: FolderKind?) {
        queue.offer(Ask.Source(sourceId, kind, false))
    }

    // ---- the loop -----------------------------------------------------------

    private fun loop() {
        queue.offer(Ask.All(false)) // start right away, don't wait for the first tick
        while (!stopping) {
            // How long until the timer is due, never negative: with nextDueMs at 0 or already
            // past, the poll returns at once, and an empty queue then yields null, which counts as
            // a timer tick.
            val wait = (nextDueMs - System.currentTimeMillis()).coerceAtLeast(0)
            val first = try {
                queue.poll(wait, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                // An interrupt that is not a stop is treated like a timer tick.
                if (stopping) return
                null
            }
            if (stopping) return
            // The request just taken is dropped and the timer moves one interval out, while
            // anything still queued waits for the next wake-up.
            if (paused) {
                nextDueMs = System.currentTimeMillis() + checkMs()
                continue
            }

            // Fold together everything queued in one wake-up. A timer tick
            // (nothing asked) covers every source.
            val all = (listOfNotNull(first) + generateSequence { queue.poll() }.toList())
            val manual = all.any { (it is Ask.All && it.manual) || (it is Ask.Source && it.manual) }
            // A timer tick or any All request widens the pass to every source and every kind.
            val scope = first == null || all.any { it is Ask.All }

            try {
                val cfg = config.get()
                var passed = true
                for (s in cfg.sources) {
                    if (stopping || paused) break
                    // Gathers this source's requests: with two for kinds X and Y the pass covers
                    // {X, Y}, and if any of them has a null kind it covers all kinds.
                    val asked = all.filterIsInstance<Ask.Source>().filter { it.id == s.id }
                    if (!scope && asked.isEmpty()) continue
                    val kinds = if (scope) null
                    else if (asked.any { it.kind == null }) null
                    else asked.mapNotNull { it.kind }.toSet()

                    if (!passSource(s, kinds, manual || asked.any { it.manual })) passed = false
                }
                // The backoff clears only when every source that was visited passed, and a pass
                // cut short by stop or pause keeps what the visited sources reported.
                failures = if (passed) 0 else failures + 1
            } catch (e: Exception) {
                // A thrown pass is logged, and the failure count stays as it was.
                log.e("pass failed", e)
            }

            val interval = checkMs()
            nextDueMs = System.currentTimeMillis() + if (failures > 0)
                // With the default 180 s interval, failures=1 gives min(60 s, 180 s)=60 s and
                // failures=3 gives min(240 s, 180 s)=180 s, so the interval wins quickly; the
                // shift stops growing at failures=5.
                minOf(RETRY_MS shl minOf(failures - 1, 4), interval) // 1, 2, 4, 8, 16 min, capped
            else interval
        }
    }

    // With no setting the interval is CHECK_MS; a setting whose parsed periodMs is null falls back
    // to DAY_MS.
    private fun checkMs(): Long {
        val every = config.get().settings.checkEvery ?: return CHECK_MS
        return CheckEvery.parse(every).periodMs ?: DAY_MS
    }

    /** One server. Returns false if the network did not answer. */
    internal fun passSource(src: PcSource, kinds: Set<FolderKind>?, manual: Boolean): Boolean {
        var s = src
        // The link values this code writes are "connected", "disconnected" and "removed".
        if (s.link == PcSource.DISCONNECTED) {
            setSource(s.id) { it.copy(reach = SourceStatus.Reach.DISCONNECTED) }
            return true // nothing to do, and not a failure either
        }
        // No stored password for the source is handled the same as being signed out.
        val pass = keys.password(s.id) ?: run {
            markLink(s, PcSource.DISCONNECTED) // the key is gone, that is a disconnect
            return true
        }
        val auth = Credentials.basic(s.keyUser, pass)
        val http = PcNet.client(s.pins)
        val net = PcNet.network()
        // Status from before this pass; its lastMeMs and lastNetwork decide below whether to ask
        // again.
        val st = _sources.value[s.id] ?: SourceStatus()

        // A removal is not permanent, somebody can be added again. So ask
        // again, but slowly.
        if (s.link == PcSource.REMOVED && !s.isCloud) {
            // Asked again when the person asked, or when ME_EVERY_MS has passed since the last
            // answer was recorded.
            val due = manual || System.currentTimeMillis() - st.lastMeMs >= ME_EVERY_MS
            if (due) when (val m = askMe(s, http, auth)) {
                is MeAnswer.Ok -> {
                    markLink(s, PcSource.CONNECTED)
                    // applyMe writes the whole source back from the copy it gets, so that copy
                    // must already say connected or it would overwrite the link that markLink just
                    // stored.
                    s = applyMe(s.copy(link = PcSource.CONNECTED), m.api, m.me)
                }
                MeAnswer.SignedOut -> { markLink(s, PcSource.DISCONNECTED); return true }
                MeAnswer.Removed -> { // still off it, and say so
                    // Recording lastMeMs restarts the slow interval before the next attempt.
                    setSource(s.id) { it.copy(reach = SourceStatus.Reach.REMOVED, lastMeMs = System.currentTimeMillis()) }
                    return true
                }
                MeAnswer.Unreachable -> {
                    // No answer is treated like still removed, and it waits out the same slow
                    // interval.
                    setSource(s.id) { it.copy(reach = SourceStatus.Reach.REMOVED, lastMeMs = System.currentTimeMillis()) }
                    return true
                }
            } else {
                // Not due yet, so the removed state is shown without any network traffic.
                setSource(s.id) { it.copy(reach = SourceStatus.Reach.REMOVED) }
                return true
            }
        }

        // Who-am-I is asked when it could have changed: the interval is up,
        // the network changed, or somebody is waiting for the answer.
        if (!s.isCloud && (manual ||
                System.currentTimeMillis() - st.lastMeMs > ME_EVERY_MS || st.lastNetwork != net)
        ) when (val m = askMe(s, http, auth)) {
            is MeAnswer.Ok -> { s = applyMe(s, m.api, m.me); setSource(s.id) { it.copy(lastMeMs = System.currentTimeMillis()) } }
            // The server no longer accepts the credentials, so the source is disconnected and
            // nothing is synced.
            MeAnswer.SignedOut -> { markLink(s, PcSource.DISCONNECTED); return true }
            // From the next pass on, the slow removed branch above handles this source.
            MeAnswer.Removed -> { markLink(s, PcSource.REMOVED); return true }
            MeAnswer.Unreachable -> { /* keep the last answer, and stay on the timer */ }
        }

        // Pick the address to use from the known candidates.
        val candidates = Addresses.davCandidates(s.primaryDav, s.addresses)
            .ifEmpty { listOf(s.dav) }
        // When the address list gives no candidates, the only one offered is the current dav
        // address; pick is given both networks and can probe each candidate with this source's
        // credentials.
        val pick = Addresses.pick(
            candidates,
            remembered = s.dav,
            rememberedNetwork = st.lastNetwork,
            currentNetwork = net,
            isPrivate = { Addresses.isPrivate(it, s.addresses) },
            probe = { probe(http, it, auth) },
        )
        // A refusal means the address answered but rejected the credentials, so it is a disconnect
        // and not a network failure.
        if (pick.refused) { markLink(s, PcSource.DISCONNECTED); return true }
        // No address answered: the source is marked unreachable and false is returned, which feeds
        // the loop's backoff.
        val where = pick.url ?: run { // all unreachable
            setSource(s.id) { it.copy(reach = SourceStatus.Reach.UNREACHABLE, lastNetwork = net) }
            return false
        }
        if (where != s.dav) {
            // The working address is saved to config so the next pass starts from it, and s is
            // updated because the config write does not change this local copy.
            config.update { c -> c.copy(sources = c.sources.map { if (it.id == s.id) it.copy(dav = where) else it }) }
            s = s.copy(dav = where)
        }
        setSource(s.id) { it.copy(reach = SourceStatus.Reach.OK, lastNetwork = net) }

        // The folder values of every source are collected here and handed to PcFolders.filter for
        // each pair.
        val dirs = config.get().sources.map { it.folder }
        var held = true
        // Pairs are read from config again so that pairs added by applyMe in this pass are
        // included.
        for (pair in config.get().pairsOf(s.id)) {
            if (stopping || paused) break
            if (!pair.runnable) continue
            if (kinds != null && pair.kind !in kinds) continue
            try {
                // true moves on to the next pair; false (connection lost) sets held to false; a
                // rejected login disconnects the source. Both of the last two stop the remaining
                // pairs through the break.
                if (runPair(pair, http, s, BasicAuth(s.keyUser, pass), manual, dirs)) continue
                held = false
            } catch (e: AuthRejectedException) {
                markLink(s, PcSource.DISCONNECTED)
            }
            break
        }
        return held
    }

    // ---- one folder ---------------------------------------------------------

    /** False when the network went away. */
    private fun runPair(
        pair: FolderPair,
        http: OkHttpClient,
        s: PcSource,
        auth: BasicAuth,
        manual: Boolean,
        dirs: List<String>,
    ): Boolean {
        // A pair with no local folder on this computer counts as done.
        val path = (pair.local as? LocalTarget.Path)?.path ?: return true // nothing on this computer yet
        val dir = File(path)
        val now = System.currentTimeMillis()
        val before = _pairs.value[pair.id] ?: PairStatus()
        // Progress is cleared and running is set; while running is set, setPair does not save to
        // disk.
        setPair(pair.id) {
            it.copy(running = true, filesDone = 0, filesTotal = 0,
                bytesDone = 0, bytesTotal = 0, active = emptyList(), bytesPerSec = 0)
        }
        // Progress is published at most every half second.
        var lastTick = 0L
        val speed = SpeedMeter()
        // The parallel setting goes to the engine as is, and to the WebDAV client as 1 when it is
        // 1 and as 6 otherwise.
        val atOnce = config.get().settings.parallel

        return try {
            // Download and two-way pairs create their folder; upload-only needs it to exist
            // already, and a missing folder fails this pair with a readable message.
            if (pair.direction != SyncDirection.ONE_WAY_UP) dir.mkdirs()
            if (pair.direction == SyncDirection.ONE_WAY_UP && !dir.isDirectory) {
                throw IOException("${PcFolders.shown(dir.path, paths)} isn't there.")
            }
            val remote = WebDavClient(
                http, s.dav, pair.remotePath, auth,
                !s.isCloud && pair.canChange,
                if (atOnce == 1) 1 else WebDavClient.LIST_PARALLEL,
            )

            // The walk decision (see IdlePolicy).
            val rootEtag = remote.rootEtagReady(create = pair.direction != SyncDirection.ONE_WAY_DOWN)
            // A full walk is also forced once FULL_WALK_MS has passed; a pair with lastFullWalkMs
            // of 0 always walks, since now minus 0 is well past 900000.
            val walk = IdlePolicy.mustWalk(
                rootEtag = rootEtag,
                lastRootEtag = before.lastRootEtag,
                lastPassClean = before.lastClean,
                lastFullWalkMs = before.lastFullWalkMs,
                nowMs = now,
                manual = manual,
            ) || now - before.lastFullWalkMs >= FULL_WALK_MS

            val filter = PcFolders.filter(pair, dirs)

            val options = SyncOptions(
                pathFilter = filter,
                // Upload-only writes nothing here, so there is nothing to
                // check room against (see SpaceCheck).
                spaceGuard = { bytes ->
                    pair.direction == SyncDirection.ONE_WAY_UP ||
                            SpaceCheck.roomFor(bytes, dir.usableSpace)
                },
                shouldStop = { stopping || paused },
                remoteFromState = !walk,
                parallel = atOnce,
                onProgress = { p: SyncProgress ->
                    val tickAt = System.currentTimeMillis()
                    val rate = speed.sample(tickAt, p.moved)
                    if (tickAt - lastTick > 500 || p.filesDone == p.filesTotal) {
                        // Reached when more than 500 ms have passed or the last file is done;
                        // lastTick starts at 0, so the first callback always publishes. The speed
                        // is sampled on every callback, including the ones that are not published.
                        lastTick = tickAt
                        setPair(pair.id) {
                            it.copy(
                                filesDone = p.filesDone, filesTotal = p.filesTotal,
                                bytesDone = p.bytesDone, bytesTotal = p.bytesTotal,
                                active = p.active, bytesPerSec = rate,
                            )
                        }
                    }
                },
                onFile = { f ->
                    setPair(pair.id) {
                        // The finished file joins the recent list, and any failed entry with the
                        // same path is removed.
                        it.copy(
                            recent = RecentFiles.add(it.recent, f),
                            // It landed, so it is not failing any more.
                            failed = it.failed.filterNot { x -> x.path == f.path },
                        )
                    }
                },
            )

            // Each pair gets its own state file and staging folder; upload-only opens the local
            // store with invisible set, and stamp is the engine's clock.
            val report = SyncEngine(
                local = FileLocalStore(dir, readOnly = pair.direction == SyncDirection.ONE_WAY_UP),
                remote = remote,
                state = PcStateStore(paths.stateFile(pair.id)),
                tempDir = paths.transferDir(pair.id).apply { mkdirs() },
                direction = pair.direction,
                conflictStamp = Companion::stamp,
                options = options,
            ).run()

            // The root etag is kept only after a clean run, and lastFullWalkMs moves only when a
            // walk ran cleanly, so a failed walk does not put off the next forced one. Conflicts
            // add up until conflictsSeen clears them, and since running is now false this write is
            // saved.
            setPair(pair.id) {
                it.copy(
                    running = false,
                    lastSyncMs = System.currentTimeMillis(),
                    summary = summary(report),
                    error = errorText(report),
                    lastRootEtag = if (report.clean) rootEtag else null,
                    lastFullWalkMs = if (walk && report.clean) now else it.lastFullWalkMs,
                    lastClean = report.clean,
                    downloaded = report.downloaded,
                    uploaded = report.uploaded,
                    conflicts = it.conflicts + report.conflicts,
                    active = emptyList(),
                    bytesPerSec = 0,
                    failed = report.failed,
                )
            }
            // Quiet runs are not logged; only moved files or errors are.
            if (report.downloaded + report.uploaded + report.errors.size > 0)
                log.i("${pair.name}: ${summary(report)}${
                    if (report.errors.isEmpty()) "" else " (${report.errors.size} problems)"}")
            // The status from before the run is passed, so tell can compare against the previous
            // error.
            tell(pair, report, before)
            // A lost connection returns false, which ends this source's pass and counts as a
            // failure.
            !report.lostConnection
        } catch (e: AuthRejectedException) {
            // Passed on so the caller marks the source disconnected.
            setPair(pair.id) { it.copy(running = false, lastClean = false, active = emptyList()) }
            // Rethrown so passSource marks the source disconnected.
            throw e
        } catch (e: Exception) {
            log.e("${pair.name} could not sync", e)
            // Any other error clears the summary, stores readable text and still returns true.
            setPair(pair.id) {
                it.copy(
                    running = false, lastSyncMs = System.currentTimeMillis(),
                    summary = null, error = plain(e), lastClean = false, active = emptyList(),
                )
            }
            // A broken folder is not a network failure, so it does not back
            // the whole service off.
            true
        }
    }

    private fun tell(pair: FolderPair, r: SyncReport, before: PairStatus) {
        // Nothing is shown when the notify setting is off.
        if (!config.get().settings.notify) return
        if (r.downloaded > 0) notify("LibreSync", "${r.downloaded} new in ${pair.name}")
        // Only for new trouble, so a file stuck cycle after cycle does not
        // notify every time.
        if (r.errors.isNotEmpty() && before.error == null)
            notify("LibreSync", "${r.errors.size} ${if (r.errors.size == 1) "file" else "files"} in ${pair.name} couldn't sync")
    }

    // ---- who are you --------------------------------------------------------

    private sealed class MeAnswer {
        /**
         * The api kept in Ok is the candidate address that actually answered.
         */
        data class Ok(val me: LpMe, val api: String) : MeAnswer()
        object SignedOut : MeAnswer()
        object Removed : MeAnswer()
        object Unreachable : MeAnswer()
    }

    // Tries each API candidate in order and returns the first decisive answer. Ok, SignedOut, or a
    // refusal that carries a message end the search; a refusal with no message, any other answer
    // or an exception moves on to the next candidate; if none is decisive, the result is
    // Unreachable.
    private fun askMe(s: PcSource, http: OkHttpClient, auth: String): MeAnswer {
        // Shorter timeouts than the defaults, so a wrong address does not
        // stall the loop.
        val client = LpClient(
            http.newBuilder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
        )
        // An address that fails is skipped, the next one may answer.
        for (api in Addresses.apiCandidates(s.api, s.addresses)) when (val a = try { client.me(api, auth) } catch (e: Exception) { continue }) {
            is LpClient.Answer.Ok -> return MeAnswer.Ok(a.value, api)
            LpClient.Answer.SignedOut -> return MeAnswer.SignedOut
            is LpClient.Answer.Refused -> if (a.message != null) return MeAnswer.Removed
            else -> {}
        }
        return MeAnswer.Unreachable
    }

    /**
     * Take in what "who are you" knows now: the source's own fields and its
     * shared folders, in one config update.
     */
    private fun applyMe(s: PcSource, api: String, me: LpMe): PcSource {
        // Fields the answer leaves blank, empty or null keep the source's current values, and no
        // push channel means live is false with no push addresses.
        val computer = PcNet.computerName()
        var out = s
        config.update { c ->
            val name = me.person.name.ifBlank { s.person }
            val addresses = me.addresses.ifEmpty { s.addresses }
            val primary = me.shared.dav ?: s.primaryDav
            val box = LpBox.of(s.id, s.serverName, me).encode()
            val channel = me.push
            val next = s.copy(
                person = name, api = api, primaryDav = primary, addresses = addresses,
                pushLive = channel?.live ?: false, pushAddresses = channel?.addresses ?: emptyList(),
                box = box,
            ).also { out = it }

            val folders = me.shared
            val pairs = c.pairsOf(s.id)
            // Until the shared list is READY, the existing pairs stay untouched. Once it is READY,
            // the list is rebuilt from the server's folders: known pairs keep their settings but
            // take the new name and canChange, new folders get fresh pairs, and pairs whose folder
            // is no longer shared drop out.
            val updated = if (folders.state != SharedState.READY) pairs
            else folders.folders.map { f ->
                val shared = PcFolders.pairFor(f, folders.folders, s.id, s.folder, computer, paths)
                val have = pairs.firstOrNull { it.id == shared.id }
                when {
                    have != null -> have.copy(name = shared.name, canChange = f.canChange)

                    else -> shared.also { log.i("New shared folder: ${f.name}") }
                }
            }
            // This source's pairs are replaced whole, the others stay.
            c.copy(sources = c.sources.map {
                if (it.id == s.id) next else it
            }, pairs = c.pairs.filterNot { it.source == s.id } + updated)
        }
        // The counter is bumped after the update so the window reloads the new sources and pairs.
        configVersion.value++ // the window shows these now, not the old ones
        instant?.refresh() // and the channel listens at the new addresses
        return out
    }

    /** Records the source's link state, and tells the person when it was lost. */
    private fun markLink(s: PcSource, link: String) {
        // No change means no log, no config write and no notification, so notifications come only
        // on transitions.
        if (s.link == link) return
        log.i("${s.serverName}: $link")
        config.update { c -> c.copy(sources = c.sources.map { if (it.id == s.id) it.copy(link = link) else it }) }
        configVersion.value++ // the window shows what it is actually set to
        setSource(s.id) { it.copy(reach = if (link == PcSource.REMOVED) SourceStatus.Reach.REMOVED else SourceStatus.Reach.DISCONNECTED) }
        if (link == PcSource.CONNECTED) {
            setSource(s.id) { it.copy(reach = SourceStatus.Reach.OK) }
            return
        }
        // Only a lost link notifies; reconnecting returned above without any notification.
        if (config.get().settings.notify)
            notify("LibreSync", if (link == PcSource.REMOVED)
                "You're no longer on ${s.serverName}."
            else
                "This computer was disconnected from ${s.serverName}. Sign in again to keep syncing.")
    }

    /**
     * Whether a link answers at all. A 401 is reported as a refusal, any
     * other failure as unreachable.
     */
    private fun probe(http: OkHttpClient, url: String, auth: String): Addresses.Probe {
        // A Depth 0 PROPFIND with tighter timeouts: 200 or 207 count as working, 401 as refused,
        // and any other code or an exception as unreachable; use closes the response.
        return try {
            val quick = http.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()
            val req = Request.Builder().url(url)
                .header("Authorization", auth).header("Depth", "0")
                .method("PROPFIND", PROBE
                    .toRequestBody("application/xml; charset=utf-8".toMediaType()))
                .build()
            quick.newCall(req).execute().use {
                when (it.code) {
                    200, 207 -> Addresses.Probe.WORKS
                    401 -> Addresses.Probe.REFUSED
                    else -> Addresses.Probe.UNREACHABLE
                }
            }
        } catch (e: Exception) {
            Addresses.Probe.UNREACHABLE
        }
    }

    /** A new network is a reason to look, not to wait for the next timer. */
    private fun watchNetwork() {
        // Polls every NETWORK_POLL_MS; stop does not interrupt this thread, so it sees stopping
        // only after its current sleep ends.
        var last = PcNet.network()
        while (!stopping) {
            try { Thread.sleep(NETWORK_POLL_MS) } catch (e: InterruptedException) { return }
            val now = PcNet.network()
            if (now != last) {
                last = now
                log.i("The network changed")
                instant?.refresh() // the channel usually dies with the old address
                queue.offer(Ask.All(false))
            }
        }
    }

    // ---- status, persisted so it is here next time ---------------------------

    internal fun setPair(id: String, f: (PairStatus) -> PairStatus) {
        // The lock makes each read-modify-write whole, since the loop, window calls and channel
        // callbacks all update status; a missing id starts from a default PairStatus.
        synchronized(_pairs) {
            val m = _pairs.value.toMutableMap()
            m[id] = f(m[id] ?: PairStatus())
            _pairs.value = m
            // Persist settled state only, not on every progress tick.
            if (!_pairs.value.getValue(id).running) saveStatus(_pairs.value)
        }
    }

    internal fun setSource(id: String, f: (SourceStatus) -> SourceStatus) {
        // Same pattern for sources, but nothing here is saved to disk.
        synchronized(_sources) {
            val m = _sources.value.toMutableMap()
            m[id] = f(m[id] ?: SourceStatus())
            _sources.value = m
        }
    }

    // Write failures are swallowed by runCatching, so a failed save never breaks a pass.
    private fun saveStatus(all: Map<String, PairStatus>) = runCatching {
        val f = File(paths.data, "status.json")
        PcPaths.writePrivate(f, JSONObject().apply { all.forEach { (k, v) -> put(k, v.json()) } }.toString())
    }

    // A missing or unreadable file gives an empty map, so every pair starts from default status.
    private fun loadStatus(): Map<String, PairStatus> = runCatching {
        val o = JSONObject(File(paths.data, "status.json").readText())
        o.keySet().associateWith { PairStatus.of(o.optJSONObject(it)) }
    }.getOrDefault(emptyMap())

    companion object {
        /** The check interval when none is set. */
        const val CHECK_MS = 180_000L

        // The interval used when a check-every setting gives no period.
        const val DAY_MS = 86_400_000L

        /** A full walk at least this often. */
        const val FULL_WALK_MS = 900_000L

        /** Who-am-I also runs when the network changes or somebody asks. */
        const val ME_EVERY_MS = 600_000L

        /** Base of the backoff after a failed pass, doubled up to four times. */
        const val RETRY_MS = 60_000L

        // How often the watcher compares the current network against the last one it saw.
        const val NETWORK_POLL_MS = 20_000L

        /** How long stopping waits for the sync thread to finish. */
        const val STOP_WAIT_MS = 8_000L

        // Asks only for the resource type of the target itself, enough to show the address
        // answers.
        private const val PROBE = "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/></d:prop></d:propfind>"

        /** What this computer's clock reads now, as a stamp. */
        fun stamp(): String = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US).format(Date())

        // The first matching case wins: lost connection, then paused, then low space, then clean
        // or stuck. For example, 2 downloaded and 1 conflict gives "2 new on this computer, 1 kept
        // as conflict copies", while low space hides those counts.
        fun summary(r: SyncReport): String {
            val parts = buildList {
                if (r.downloaded > 0) add("${r.downloaded} new on this computer")
                if (r.uploaded > 0) add("${r.uploaded} sent to the server")
                if (r.conflicts > 0) add("${r.conflicts} kept as conflict copies")
            }
            return when {
                r.lostConnection -> "Lost the connection, will carry on" +
                        if (parts.isEmpty()) "" else " (${parts.joinToString(", ")})"

                // Paused is not a problem, and saying so stops somebody
                // going to look for one.
                r.stopped -> "Paused, will carry on" +
                        if (parts.isEmpty()) "" else " (${parts.joinToString(", ")})"

                r.lowSpace -> "This computer is nearly full"
                parts.isEmpty() && r.errors.isEmpty() -> "Up to date"
                // Nothing moved, and something is stuck.
                parts.isEmpty() -> "Some files didn't sync"
                else -> parts.joinToString(", ")
            }
        }

        /**
         * Everything that went wrong, named, if there was any. Kept apart
         * from [summary]: it is shown whether or not anything else moved.
         */
        fun errorText(r: SyncReport): String? = when {
            // Shows at most 20 errors: with 23 there are twenty lines and then "…and 3 more".
            r.errors.isEmpty() -> null
            else -> r.errors.take(20).joinToString("\n") +
                    if (r.errors.size > 20) "\n…and ${r.errors.size - 20} more" else ""
        }

        /** Something a person could read, not a stack trace. */
        fun plain(e: Exception): String = when {
            // Network errors get one fixed text; any other message is used only if it exists and
            // is under 200 characters, otherwise a generic text is shown.
            e is UnknownHostException || e is ConnectException || e is SocketTimeoutException ->
                "Couldn't reach the server. Will try again."

            else -> e.message?.takeIf { it.length < 200 } ?: "Something went wrong. Will try again."
        }
    }
}
