/*
 * Shows one collapsible card per server by joining the server with its parts into a single
 * connection list. The enabled pairs of those connections set the last-sync value, the status pill
 * and whether a sync button appears. The open flag stored in config decides whether the notices,
 * sections and button are drawn at all.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libresync.pc.PairStatus
import org.zalvotix.libresync.pc.PcSource
import org.zalvotix.libresync.pc.SourceStatus
import org.zalvotix.libresync.pc.lastSync
import org.zalvotix.libresync.pc.serverPill

// One card per server: its header, and when open, sign-in notices, each connection's
// section and a button that syncs every connection of the card.
@Composable
private fun ServerCard(app: PcApp, s: PcSource, status: Map<String, PairStatus>, reach: Map<String, SourceStatus>, reorder: Reorder) {
    // The server comes first, so it is the one section drawn without a divider above it.
    val connections = listOf(s) + app.cfg.partsOf(s.id)
    // Holds the one person shared by every non-cloud connection; with none or several distinct
    // people it ends up empty.
    val person = connections.filter { !it.isCloud }.map { it.person }.distinct().singleOrNull().orEmpty()
    // Only enabled pairs count: two connections with pairs [on, off] and [on] give two ids.
    val on = connections.flatMap { c -> app.cfg.pairsOf(c.id).filter { it.enabled } }
    val ids = on.map { it.id }
    val open = app.cfg.isOpen(s.id)
    val last = lastSync(ids, status)
    // The pill also takes into account whether the sync service is paused.
    val pill = serverPill(connections, reach, ids, status, app.service.isPaused())
    LpCard(Modifier.animateContentSize().testTag("card-" + s.id)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            ServerCardContent(s, reorder, app, pill, last, open, person)
        }
        if (open) {
            // Cloud connections never get sign-in notices, and any other link value shows nothing.
            connections.filter { !it.isCloud }.forEach { c ->
                when (c.link) {
                    "disconnected" -> SignInAgain(app, "This computer was disconnected.")
                    "removed" -> SignInAgain(app, "You're no longer on " + c.serverName + ".")
                    else -> Unit
                }
            }
            connections.forEachIndexed { i, c ->
                Spacer(Modifier.height(10.dp))
                // Dividers go only between sections.
                if (i > 0) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Lp.ink.copy(alpha = 0.1f)))
                    Spacer(Modifier.height(10.dp))
                }
                ConnectionSection(app, c, sectionName(c, connections), reach[c.id], status)
            }
            // Without enabled pairs there is nothing to sync, so no button is shown.
            if (ids.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // A pair with no status entry counts as not running.
                val busy = ids.any { status[it]?.running == true }
                PillButton(if (busy) "Syncing…" else "Sync now", LpIcons.refresh,
                    { connections.forEach { app.service.syncNow(it.id) } },
                    Modifier.fillMaxWidth().testTag("sync-" + s.id),
                    PillStyle.TONAL, enabled = !busy && !app.service.isPaused())
            }
        }
    }
}
