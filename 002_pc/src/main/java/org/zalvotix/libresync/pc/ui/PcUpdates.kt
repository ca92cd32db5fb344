/*
 * Both fields are @Volatile, so a value set on one thread is seen by readers on other threads.
 */
package org.zalvotix.libresync.pc.ui

import org.zalvotix.admin.update.UpdateWatcher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.UpdateBanner

/**
 * Process-wide holder for the app-update watcher and the callback that
 * raises the update hint.
 */
object PcUpdates {
    /** The current update watcher, or null when none is running. */
    @Volatile var watcher: UpdateWatcher? = null

    /**
     * The no-op default lets callers invoke raise before any handler has been set.
     */
    @Volatile var raise: () -> Unit = {}
}

/*
 * Two composables surface the shared PcUpdates.watcher, and both render nothing when it is null.
 * The strip starts the watcher, re-checks each time the window gains focus and shows a banner
 * while an offer exists. The card shows only a fixed status when updates are managed elsewhere.
 * Otherwise it refreshes the offer when shown and reports download or install progress, or lets
 * the user force a check.
 */


/*
 * Update strip. Renders nothing while the watcher has no offer.
 */
@Composable
fun UpdateStrip() {
    // Returning here skips the scope and both effects, so no watcher work starts without a
    // watcher.
    val w = PcUpdates.watcher ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the watcher instance, so start runs once per watcher rather than on every
    // recomposition.
    LaunchedEffect(w) { w.start(scope) }
    // Coming back to the window is when a release may have landed since
    // the last look, so re-check, quietly.
    val focused = LocalWindowInfo.current.isWindowFocused
    // The effect restarts on every focus change, and the if skips the loss of focus.
    LaunchedEffect(focused) { if (focused) w.resumed(scope) }
    if (w.offer != null) {
        Box(Modifier.fillMaxWidth()) { UpdateBanner(w) }
    }
}

@Composable
fun UpdateSettingsCard() {
    val w = PcUpdates.watcher ?: return

    // Returning here comes before any of the card's local state is created.
    w.managed?.let { ways ->
        StatusCard(Tone.GOOD, "App updates", ways, LpIcons.update) {}
        return
    }

    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Bumped when a forced check finishes, so the card re-reads the watcher.
    var checks by remember { mutableStateOf(0) }

    // Refresh the offer when the card is shown.
    LaunchedEffect(w) { w.refreshOffer() }
    // The values are discarded; checks is read so that bumping it recomposes the card and newest
    // is read again.
    checks
    w.offer
    val offer = w.newest

    if (offer != null) {
        // A progress of 0.425 gives 42 and "Downloading 42%"; 0 and 100 fall outside 1..99 and
        // drop through to later branches.
        val pctNow = (w.progress * 100).toInt()
        val soFar = when {
            w.working && pctNow in 1..99 -> "Downloading $pctNow%"
            w.updated -> "Updated, restart to finish"
            w.working || !w.ready -> "You have ${w.spec.installed}"
            else -> "Downloaded and ready to install"
        }
        StatusCard(Tone.WARN, "Version ${offer.version} is ready", soFar, LpIcons.download) {
            w.error?.let { NoteLine(it) }
            w.note?.let { NoteLine(it) }
            ButtonRow(
                listOf(
                    Btn(w.action, if (w.updated) LpIcons.refresh else LpIcons.download, PillStyle.POSITIVE,
                        onClick = { w.update(scope, offer) }).busy(w.working, "Updating…"),
                ),
            )
        }
        return
    }

    // A lastCheck of zero or less counts as never checked and picks the plain tone and "Not
    // checked yet".
    val checkedAt = w.lastCheck.takeIf { it > 0 }
    StatusCard(
        if (checkedAt != null) Tone.GOOD else Tone.PLAIN,
        if (checkedAt != null) "You have the newest version" else "App updates",
        if (checkedAt != null) "Checked ${ago(checkedAt)}" else "Not checked yet",
        LpIcons.update,
    ) {
        if (failed) NoteLine("No answer from updates.example. Try again later.")
        ButtonRow(
            listOf(
                Btn("Check for updates", LpIcons.refresh, PillStyle.PRIMARY, onClick = {
                    checking = true
                    failed = false
                    scope.launch {
                        // Runs off the main thread, and any exception from checkNow counts as no
                        // answer.
                        val answered = withContext(Dispatchers.IO) { runCatching { w.checkNow(true) }.getOrDefault(false) }
                        failed = !answered
                        checking = false
                        // Bumped last so the recomposition sees the updated lastCheck and failed
                        // flag together.
                        checks++
                    }
                }).busy(checking, "Checking…"),
            ),
        )
    }
}
