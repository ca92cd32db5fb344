/*
 * Holds everything the desktop window shows as Compose state and turns button presses into
 * background work on one coroutine scope. Sign-in takes one of two routes: run() pairs through the
 * ZalvoTix app or a code via Connect, and startCloud() signs in to a cloud server, which can
 * lead to a browser poll, a password prompt or a fingerprint prompt. Both routes end by reloading
 * the config and showing Found. busy works as a one-at-a-time guard for these jobs, and problem
 * holds the last error message. Folder-pair edits go through updatePairs, which saves to the store
 * and then tells the SyncService to pick up the new config.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.LpFileApp
import org.zalvotix.libresync.core.LpMe
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.pc.Autostart
import org.zalvotix.libresync.pc.CloudConnect
import org.zalvotix.libresync.pc.Connect
import org.zalvotix.libresync.pc.Door
import org.zalvotix.libresync.pc.PcConfigStore
import org.zalvotix.libresync.pc.PcFolders
import org.zalvotix.libresync.pc.PcLog
import org.zalvotix.libresync.pc.PcPaths
import org.zalvotix.libresync.pc.PcSettings
import org.zalvotix.libresync.pc.SyncService
import org.zalvotix.login.Choice

/**
 * Everything the window shows, in one place, so the screens stay dumb.
 *
 * [Screen] is which page is showing.
 */
class PcApp(
    val paths: PcPaths,
    private val config: PcConfigStore,
    private val connect: Connect,
    /** Finds ZalvoTix apps offering LibreSync to us. */
    private val door: Door,
    /** The engine that actually moves your files. */
    val service: SyncService,
    /** What it's saying, for the log screen. */
    val log: PcLog,
    /** Sign in to a cloud server. */
    private val cloud: CloudConnect,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    /** Which page is showing. */
    sealed class Screen {
        object Welcome : Screen()  // nothing connected yet — find an account app
        /** Just signed in — show who you are and the server. */
        data class Found(val sourceId: String, val me: LpMe?) : Screen()
        object Home : Screen()      // connected — folders, or add the first
        object Settings : Screen()
        /** One server: its folders and where the cloud files live. */
        data class Server(val sourceId: String) : Screen()
        /** Adding a folder of the given [kind]. */
        data class Add(val kind: String) : Screen()
    }

    /**
     * Replaced only by reload() or by the value config.update returns, so each save makes the
     * window recompose.
     */
    var cfg by mutableStateOf(config.get()); private set
    /**
     * Chosen once from the stored config: no sources opens Welcome, and any source opens Home.
     */
    var screen by mutableStateOf<Screen>(
        if (config.get().sources.isEmpty()) Screen.Welcome else Screen.Home,
    )

    var pickKind by mutableStateOf(false)

    /** The apps found when we last looked. */
    var choices by mutableStateOf<List<Pair<File, Choice>>?>(null)
        internal set
    /** True once a look has finished. */
    var asked by mutableStateOf(false)
        internal set

    /** Something is being done — the Continue buttons go quiet. */
    var busy by mutableStateOf<String?>(null); private set
    /** What went wrong the last time, shown where the person looks. */
    var problem by mutableStateOf<String?>(null)

    /** A fingerprint waiting for the person to decide whether to trust it. */
    var askTrust by mutableStateOf<Triple<String, String, String>?>(null) // (fp, addr, code)

    /**
     * Set by each code pairing so that trust() and the AskTrust branch of run() can replay the
     * same address and code.
     */
    private var lastCode: Pair<String, String>? = null  // (address, code), for retry

    /** Shown while the sign-in finishes in the browser. */
    var cloudWaiting by mutableStateOf<String?>(null); internal set

    /** The server waiting for a user name and password. */
    var askPassword by mutableStateOf<CloudConnect.Start.NeedsPassword?>(null)
    /** The source that offered the cloud app being signed in to, if any. */
    private var cloudFrom: String? = null
    /** The certificates the person trusted for that sign-in, for its password step. */
    private var cloudPins: Set<String> = emptySet()
    /**
     * Kept so that a new cloud start or cancelCloud can stop the previous start or browser poll.
     */
    private var cloudJob: Job? = null

    /**
     * Called after background sign-ins and disconnects, so the window sees the sources they
     * changed.
     */
    fun reload() { cfg = config.get() }

    /** Look for a ZalvoTix application offering LibreSync to us. */
    fun lookForApp() {
        // choices is written before asked, so by the time asked is true the list is already there.
        scope.launch {
            choices = withContext(Dispatchers.IO) { door.servers() }
            asked = true
        }
    }

    /** Continue with the chosen app. */
    fun continueAs(socket: File, c: Choice) {
        // Goes through run(), so a second press while this one is waiting is ignored.
        run("Waiting for you in the ZalvoTix app…") { connect.viaApp(socket, c) }
    }

    /** Add this computer with a sign-in code. [pins] are fingerprints the
        person chose to trust. */
    fun pairWithCode(address: String, code: String, pins: Set<String> = emptySet()) {
        run("Adding this computer…") { connect.withCode(address, code, pins) }
        // Stored even when run() returned early because busy was set.
        lastCode = address to code
    }

    /** The person accepted the fingerprint: trust it and try again. */
    fun trust(fp: String) {
        // A cloud sign-in leaves its retry here, and a code pairing's AskTrust clears it. It is
        // cleared before it is called, so a second AskTrust can store a fresh one.
        retryTrusted?.let { retry ->
            askTrust = null; retryTrusted = null; retry(setOf(fp)); return
        }
        // With no stored code there is nothing to retry, and the prompt stays up.
        val (a, c) = lastCode ?: return
        askTrust = null
        // Example: pairWithCode("host", "123") asked for trust, so trust("AB") replays it with
        // pins = {"AB"}.
        pairWithCode(a, c, setOf(fp))
    }
    private var retryTrusted: ((Set<String>) -> Unit)? = null

    /** The cloud apps the given source offers. */
    fun offers(sourceId: String): List<LpFileApp> = cloud.offers(cfg, sourceId)

    /** Sign in to a cloud app offered by the given source. */
    fun addCloudApp(sourceId: String, app: LpFileApp) {
        // No address is given; the offering source is kept as cloudFrom for a later password step.
        startCloud(address = null, app = app, from = sourceId)
    }

    /** Sign in to a server the person typed the address of. */
    fun addCloudAddress(address: String) {
        val app = cloud.appAt(cfg, address)
        // When the address matches a known app, the first non-cloud source that offers that app
        // becomes the origin; otherwise there is no origin.
        val from = if (app != null) cfg.sources.firstOrNull { !it.isCloud && CloudConnect.offers(it, cfg.sources).contains(app) }?.id else null
        startCloud(address = address, app = app, from = from)
    }

    private fun startCloud(address: String?, app: LpFileApp?,
                           from: String?, pins: Set<String> = emptySet()) {
        // Only one sign-in at a time: ignored while anything is busy or a browser sign-in is still
        // pending.
        if (busy != null || cloudWaiting != null) return
        busy = "Looking for ${app?.title ?: "the server"}…"; problem = null
        cloudFrom = from; cloudPins = pins
        // Stops any earlier cloud job before launching the new one.
        cloudJob?.cancel()
        cloudJob = scope.launch {
            val start = withContext(Dispatchers.IO) {
                // Any throw becomes Failed with a generic message, so the code always reaches busy
                // = null.
                try { cloud.start(address, app, from, pins) }
                catch (_: Throwable) { CloudConnect.Start.Failed("Something went wrong. Try again.") }
            }
            busy = null
            // On AskTrust the retry calls startCloud again with the accepted pins, using the
            // server's reported address when none was typed. The code part of askTrust is left
            // empty.
            when (start) {
                is CloudConnect.Start.Browser -> waitForBrowser(start.flow)
                is CloudConnect.Start.NeedsPassword -> askPassword = start
                is CloudConnect.Start.AskTrust -> { retryTrusted = { p -> startCloud(address ?: start.address, app, from, p) }; askTrust = Triple(start.fingerprint, start.address, "") }
                is CloudConnect.Start.Failed -> problem = start.message
            }
        }
    }

    /** Open the sign-in page, then poll until it finishes or times out. */
    private suspend fun waitForBrowser(f: CloudConnect.Flow) {
        cloudWaiting = if (f.sso) "Sign in with ZalvoTix in your browser, allow LibreSync, then come back here."
                       else "Finish signing in in your browser, then come back here."
        openWeb(f.openUrl)
        // 20 × 60 × 1000 = 1,200,000 ms; with 2-second waits that is at most about 600 polls.
        val deadline = System.currentTimeMillis() + 20 * 60 * 1000L
        // isActive is checked so that cancelCloud ends the loop; delay and withContext also throw
        // once the job is cancelled.
        while (currentCoroutineContext().isActive && System.currentTimeMillis() < deadline) {
            delay(2000)
            val done = withContext(Dispatchers.IO) { cloud.poll(f) }
            // A non-null result from poll means the browser sign-in is finished.
            if (done != null) { cloudWaiting = null; cloudDone(done); return }
        }
        // Reached when the deadline passes without a result.
        cloudWaiting = null; problem = "Sign-in timed out. Please try again."
    }

    /**
     * Clears every piece of sign-in state and stops the poll, but leaves problem as it was.
     */
    fun cancelCloud() { cloudJob?.cancel(); cloudWaiting = null; busy = null; askPassword = null }

    /**
     * Answers the NeedsPassword prompt. The busy guard ignores repeat presses.
     */
    fun cloudPassword(address: String, user: String, password: String) {
        if (busy != null) return
        busy = "Signing in…"; problem = null
        // Read before launching, so the request uses the origin and pins that startCloud recorded.
        val from = cloudFrom
        val pins = cloudPins
        scope.launch {
            val done = withContext(Dispatchers.IO) {
                try { cloud.withPassword(address, user, password, from, pins) }
                catch (_: Throwable) { CloudConnect.Outcome.Failed("Something went wrong. Try again.") }
            }
            busy = null; cloudDone(done)
        }
    }

    /**
     * The common ending for both the browser route and the password route of cloud sign-in.
     */
    private fun cloudDone(o: CloudConnect.Outcome) {
        when (o) {
            is CloudConnect.Outcome.Done -> {
                // askPassword is cleared only on success, so a failed password keeps the prompt
                // open with problem shown.
                askPassword = null; reload()
                // Found gets no user details here, unlike in run().
                screen = Screen.Found(o.source.id, null)
                log.i("Added ${o.source.serverName}"); service.configChanged()
            }
            is CloudConnect.Outcome.Failed -> problem = o.message
        }
    }

    /**
     * The runner for Connect sign-ins: it sets busy, does the work on IO, and then shows Found, a
     * trust prompt or an error.
     */
    private fun run(what: String, act: () -> Connect.Outcome) {
        if (busy != null) return
        busy = what; problem = null
        scope.launch {
            // Throws become Failed, and every branch clears busy.
            when (val o = withContext(Dispatchers.IO) { try { act() } catch (_: Throwable) { Connect.Outcome.Failed("Something went wrong. Try again.") } }) {
                is Connect.Outcome.Done -> {
                    busy = null; reload()
                    // Just signed in — show who, and wait for Continue.
                    screen = Screen.Found(o.source.id, o.me)
                    log.i("Signed in to ${o.source.serverName} as ${o.source.username}")
                }
                // A cloud retry left by a dismissed prompt is dropped, so Trust replays this code.
                is Connect.Outcome.AskTrust -> { busy = null; retryTrusted = null; askTrust = Triple(o.fingerprint, lastCode?.first ?: "", lastCode?.second ?: "") }
                is Connect.Outcome.Failed -> { busy = null; problem = o.message }
            }
        }
    }

    /** Switch several folders on or off at once. */
    fun setAllEnabled(pairs: List<FolderPair>, on: Boolean) {
        // Matched as a set; ids that are not in the config change nothing.
        val ids = pairs.map { it.id }.toSet()
        updatePairs { it.map { x -> if (x.id in ids) switched(x, on) else x } }
    }

    fun setEnabled(pair: FolderPair, on: Boolean) =
        updatePairs { it.map { x -> if (x.id == pair.id) switched(x, on) else x } }

    /** Switch one pair on or off, as PcFolders decides. */
    private fun switched(p: FolderPair, on: Boolean): FolderPair {
        // A pair whose source is missing counts as not cloud.
        val cloud = cfg.source(p.source)?.isCloud ?: false
        // PcFolders also gets whether this pair's state file exists on disk.
        return PcFolders.switched(p, on, cloud, paths.stateFile(p.id).exists())
    }

    /** Back up both ways, or only one. */
    fun setDirection(pair: FolderPair, d: SyncDirection) =
        updatePairs { it.map { x -> if (x.id == pair.id) x.copy(direction = d) else x } }

    /**
     * Move a pair to a new local folder. Returns a message if another pair
     * already syncs there.
     */
    fun setPlace(pair: FolderPair, dir: File): String? {
        // A second pair into the same place would clash — refuse before the
        // config is touched.
        val others = cfg.pairs
            .filter { it.id != pair.id }
            .mapNotNull { (it.local as? LocalTarget.Path)?.path }
        // Only the other pairs' local paths are checked, so picking the pair's current folder
        // again passes. Locals that are not a Path are skipped.
        if (others.any { PcFolders.clash(it, dir.path) }) {
            return "Another folder already syncs there. Pick another one."
        }
        updatePairs {
            it.map { x ->
                if (x.id == pair.id)
                    // customPlace records that the person chose this folder.
                    x.copy(local = LocalTarget.Path(dir.path), customPlace = true)
                else x
            }
        }
        // null means the move was saved.
        return null
    }

    private fun updatePairs(f: (List<FolderPair>) -> List<FolderPair>) {
        // update saves the change and returns the new config, which becomes cfg.
        cfg = config.update { it.copy(pairs = f(it.pairs)) }
        // Tells the engine to pick up the changed pairs.
        service.configChanged()
    }

    /** Toggle a folder card. */
    fun toggleCard(id: String) { cfg = config.update { it.toggled(id) } }
    /** Move a folder card by [by] places. */
    fun moveCard(id: String, by: Int) { cfg = config.update { it.moved(id, by) } }

    /** Continue past the "who you are" page to the folders. */
    fun start() { screen = Screen.Home; service.configChanged(); service.syncNow() }

    /**
     * f receives the current settings and returns the ones to save.
     */
    fun settings(f: (PcSettings) -> PcSettings) {
        // Read before the update so the old and new autostart values can be compared.
        val wasAuto = cfg.settings.autostart
        cfg = config.update { it.copy(settings = f(it.settings)) }
        // Only touch autostart when that setting changed.
        if (wasAuto != cfg.settings.autostart) Autostart.set(paths, cfg.settings.autostart)
        // The engine is told on every settings change, not only autostart.
        service.configChanged()
    }

    /**
     * Remove this computer from a source. Runs in the background; when no
     * source is left, the window goes back to looking for an account app.
     */
    fun disconnect(sourceId: String) {
        // Unlike run(), this is not guarded, so it starts even while another job is busy.
        busy = "Disconnecting this computer…"
        scope.launch {
            // The result is an error message or null, and it goes straight into problem.
            val err = withContext(Dispatchers.IO) { connect.disconnect(sourceId) }
            busy = null
            // Reloaded before the source check, so an empty list reflects the removal.
            reload()
            problem = err
            // It's gone, so start from the beginning, same as the first open.
            if (cfg.sources.isEmpty()) { screen = Screen.Welcome; lookForApp() }
            // Runs after any switch back to Welcome, so the engine sees the reduced config.
            service.configChanged()
        }
    }

    /** Open the local folder in the file manager — so you can see the files. */
    fun openFolder(path: String) { runCatching { ProcessBuilder("xdg-open", path).start() } }

    /**
     * Launch the ZalvoTix desktop app. Returns false if it could not be
     * started or exited with an error.
     */
    fun openZalvoTix(): Boolean = runCatching {
        // Starts the desktop entry through gtk-launch, with its error output merged into normal
        // output.
        val p = ProcessBuilder("gtk-launch", "zalvotix-desktop-ZalvoTix").redirectErrorStream(true).start()
        // Blocks the calling thread until the launcher exits; exit code 0 gives true, and any
        // exception gives false.
        p.waitFor() == 0
    }.getOrDefault(false)

    /** Open a web page in the person's browser. */
    fun openWeb(url: String) { runCatching { ProcessBuilder("xdg-open", url).start() } }
}
