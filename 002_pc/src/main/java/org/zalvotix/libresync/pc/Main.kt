/*
 * Runs the desktop sync app. main answers --version, passes a second launch's request to the
 * running instance through Control, and returns early on a background start with no sources.
 * Otherwise it builds the log, config, keys, sync service and UI model, starts the service and
 * enters the Compose application. There, the service's pairs, sources and config versions feed
 * trayState, whose words, mark and tip drive both the tray menu and the tray icon. One visible
 * flag decides whether the window exists; control messages, update prompts, tray clicks and
 * closing the window all set it.
 */
package org.zalvotix.libresync.pc

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlin.system.exitProcess

import kotlinx.coroutines.delay

import org.zalvotix.admin.update.DesktopUpdates
import org.zalvotix.libresync.pc.ui.App
import org.zalvotix.libresync.pc.ui.PcApp
import org.zalvotix.libresync.pc.ui.PcUpdates
import org.zalvotix.libresync.pc.ui.applyLook

/**
 * A sync that ends sooner than this never sets busy, so only longer runs reach trayState as
 * busy.
 */
private const val BUSY_AFTER_MS = 1_500L

/** Pauses between attempts to register the SNI tray. */
private val TRAY_RETRY_MS = longArrayOf(2_000L, 8_000L)

/** The app icon: the installed file first, then the bundled resource, then a blank image. */
fun appImage(): BufferedImage =
    runCatching { ImageIO.read(File("/opt/libresync/lib/libresync.png")) }
        .getOrNull()
        ?: runCatching { PcPaths::class.java.getResourceAsStream("/libresync.png")?.use(ImageIO::read) }
            .getOrNull()
        ?: BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)

/** The icon drawn over a square gradient tile of the same size. */
fun squareTile(icon: BufferedImage): BufferedImage {
    val w = icon.width
    val h = icon.height
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    val g = out.createGraphics()
    // The gradient runs diagonally from the top-left to the bottom-right corner, and the icon is
    // drawn after the fill, so the icon's transparent pixels show the gradient.
    g.paint = GradientPaint(0f, 0f, Color(0x00D4FF), w.toFloat(), h.toFloat(), Color(0x6D5BF6))
    g.fillRect(0, 0, w, h)
    g.drawImage(icon, 0, 0, null)
    g.dispose()
    return out
}

/** The tray menu: a disabled status line followed by the app's actions. */
fun trayMenu(
    status: String,
    paused: Boolean,
    open: () -> Unit,
    sync: () -> Unit,
    pause: () -> Unit,
    quit: () -> Unit,
): List<TrayEntry> = listOf(
    TrayEntry.Item(status, enabled = false),
    TrayEntry.Separator,
    TrayEntry.Item("Open LibreSync", onClick = open),
    TrayEntry.Item("Sync now", enabled = !paused, onClick = sync),
    TrayEntry.Item(if (paused) "Resume syncing" else "Pause syncing", onClick = pause),
    TrayEntry.Separator,
    TrayEntry.Item("Quit LibreSync", onClick = quit),
)

fun main(args: Array<String>) {
    val paths = PcPaths()

    // This check comes before Control.claim, so printing the version neither claims nor contacts a
    // running instance.
    if ("--version" in args) {
        println("LibreSync $LIBRESYNC_PC_VERSION")
        return
    }

    // A second launch hands its request to the running instance and stops.
    val control = Control.claim(paths) ?: run {
        // If both flags are given, --sync-now wins over --background; with neither flag, the
        // running instance is asked to show its window.
        val asked = if ("--sync-now" in args) "sync"
                    else if ("--background" in args) "noop"
                    else "show"
        // Whether or not send succeeds, this process returns; a failed send only prints the
        // message.
        if (!Control.send(paths, asked)) System.err.println("LibreSync is already running.")
        return
    }

    val log = PcLog(paths.logFile)
    val config = PcConfigStore(paths)
    val keys = PcKeys(paths)
    // A background start with nothing set up has nothing to do.
    if ("--background" in args && config.get().sources.isEmpty()) {
        control.close()
        return
    }
    log.i("LibreSync $LIBRESYNC_PC_VERSION started")
    val notifier = Notifier()

    val service = SyncService(paths, config, keys, log, notifier::show)
    val app = PcApp(paths, config, Connect(paths, config, keys), Door(), service, log, CloudConnect(paths, config, keys))
    applyLook(config.get().settings)
    service.start()

    // Only a self-updating install watches for new releases itself.
    if (File(DesktopUpdates.SELF_UPDATE).isFile) {
        PcUpdates.watcher = DesktopUpdates.watcher(
            paths.config, "libresync", "LibreSync", "libresync", LIBRESYNC_PC_VERSION,
            listOf("/opt/libresync/bin/libresync"),
            { PcUpdates.raise() },
        )
    }

    application {
        // A --background launch starts with the window hidden; the tray or a later launch can show
        // it.
        var visible by remember { mutableStateOf("--background" !in args) }
        val show = remember { { visible = true } }

        // The handlers are registered once, and onDispose removes nothing. Because "noop" has an
        // empty handler, a second --background launch changes nothing here.
        DisposableEffect(Unit) {
            control.on("show") { visible = true }
            PcUpdates.raise = { visible = true }
            control.on("sync") { service.syncNow() }
            control.on("noop") { }
            onDispose { }
        }

        val pairs by service.pairs.collectAsState()
        val sources by service.sources.collectAsState()
        val configVersion by service.configVersion.collectAsState()
        var pausedFlag by remember { mutableStateOf(service.isPaused()) }
        val liveConfig by config.version.collectAsState()
        // cfg rereads config.get() only when the service's configVersion or the store's version
        // changes.
        val cfg = remember(configVersion, liveConfig) { config.get() }
        val anyRunning = pairs.any { it.value.running }
        // Set once a sync has kept running for BUSY_AFTER_MS.
        var busy by remember { mutableStateOf(false) }
        // Each change of anyRunning cancels the pending wait and clears busy. A sync that runs
        // for 1.0 s and stops never sets busy, while one still running at 1.5 s does.
        LaunchedEffect(anyRunning) {
            busy = false
            if (anyRunning) {
                delay(BUSY_AFTER_MS)
                busy = true
            }
        }
        val conflicts = pairs.values.sumOf { it.conflicts }
        // This reruns whenever visibility or the conflict total changes. For example, conflicts
        // rising from 0 to 2 while the window is shown triggers a sync.
        LaunchedEffect(visible, conflicts) {
            if (visible && conflicts > 0) service.syncNow()
        }
        // Only the ids of enabled pairs are passed on.
        val state = trayState(
            pausedFlag, cfg.sources, sources, pairs,
            cfg.pairs.filter { it.enabled }.map { it.id }.toSet(), busy,
        )

        // Steps run in order: hide, log, stop the service, release control, leave Compose, then
        // exitProcess(0) ends the JVM.
        val quit = remember(service, control, log, this) {
            {
                visible = false
                log.i("LibreSync quitting")
                service.stop()
                control.close()
                exitApplication()
                exitProcess(0)
            }
        }

        val entries = trayMenu(
            state.words,
            pausedFlag,
            { show() },
            { service.syncNow() },
            {
                // The service is flipped first and pausedFlag then copies it, which recomposes the
                // pause label and the enabled state of Sync now.
                service.setPaused(!service.isPaused())
                pausedFlag = service.isPaused()
            },
            quit,
        )

        val icon = remember { appImage() }
        var sniTray by remember { mutableStateOf<SniTray?>(null) }
        var sniAsked by remember { mutableStateOf(false) }

        // Try the SNI tray first; the in-process tray below is the fallback.
        LaunchedEffect(Unit) {
            // The first attempt is followed by a 2 s wait, the second by an 8 s wait. sniAsked is
            // set only after the last wait, so the fallback tray appears about 10 s after start
            // when both attempts fail.
            for (wait in TRAY_RETRY_MS) {
                sniTray = SniTray { visible = true }.takeIf { it.start(SniTray.pixmapsOf(squareTile(icon), state.mark), state.tip, entries) }
                if (sniTray != null) break
                delay(wait)
            }
            sniAsked = true
        }
        // The tray is built with the entries of its first composition, so this pass refreshes its
        // icon and entries whenever the mark, the words or the paused state change.
        LaunchedEffect(sniTray, state.mark, state.words, pausedFlag) {
            val t = sniTray ?: return@LaunchedEffect
            t.update(SniTray.pixmapsOf(squareTile(icon), state.mark), state.tip, entries)
        }
        LaunchedEffect(sniTray, state.tip) { sniTray?.tip(state.tip) }

        // The Compose tray is shown only after the SNI attempts have ended without a tray.
        if (sniAsked && sniTray == null) {
            // The marked tile is redrawn only when the mark changes.
            val painter = remember(state.mark) { markedIcon(squareTile(icon), state.mark).toPainter() }
            Tray(icon = painter, tooltip = state.tip, onAction = { show() }) {
                entries.forEach { entry ->
                    when (entry) {
                        is TrayEntry.Separator -> Separator()
                        is TrayEntry.Item -> Item(entry.text, enabled = entry.enabled, onClick = entry.onClick)
                    }
                }
            }
        }

        if (visible) {
            // This state lives inside the visible branch, so hiding the window forgets it, and the
            // next show starts again at the default position and 760 by 720 size.
            val windowState = rememberWindowState(
                position = WindowPosition.PlatformDefault,
                size = DpSize(760.dp, 720.dp),
            )
            // Closing hides the window; with nothing set up it quits instead.
            val onClose = remember(config, quit) {
                { visible = false; if (config.get().sources.isEmpty()) quit() }
            }
            Window(
                onCloseRequest = onClose,
                state = windowState,
                title = "LibreSync",
                icon = icon.toPainter(),
            ) {
                // App renders the shared PcApp model, so the window's UI works on the same service
                // and config as the tray.
                App(app)
            }
        }
    }
}
