/*
 * Renders the LibreSync home screen from the sync service's state flows: pair statuses, source
 * reachability, and a config version whose changes trigger app.reload(). The header offers sync,
 * settings and add-server actions. The body stacks an update strip, a paused notice, any problem
 * note, a retryable problems card, one ServerCard per configured card and a recent-activity list.
 * Cards reorder by drag or by arrow moves, and both go through app.moveCard. The dragging, dragY
 * and heights state is shared between each card's size measurement and its drag callbacks.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.admin.ui.TouchIconButton

// -- Home --

@Composable
fun Home(app: PcApp) {
    val statuses by app.service.pairs.collectAsState()
    val reach by app.service.sources.collectAsState()
    val version by app.service.configVersion.collectAsState()
    // Keyed on version, so the reload runs on first composition and again whenever the service
    // reports a new config version.
    LaunchedEffect(version) { app.reload() }
    // Drives the sync icon's running state; it is true if at least one pair status reports
    // running.
    val anyRunning = statuses.values.any { it.running }
    val cards = app.cfg.cards()

    // Drag-to-reorder needs each card's measured height, to know where the
    // dragged card has crossed a neighbour's middle.
    var dragging by remember { mutableStateOf<String?>(null) }
    var dragY by remember { mutableFloatStateOf(0f) }
    // Pixel heights keyed by card id, filled by onSizeChanged below and read by onDrag; a card not
    // yet measured has no entry.
    val heights = remember { mutableStateMapOf<String, Int>() }
    // Converted to pixels so it can be added to measured heights and drag deltas, which are both
    // in px.
    val gap = with(LocalDensity.current) { Spacing.cardGap.toPx() }

    Frame(
        title = "LibreSync",
        leading = {
            if (app.cfg.sources.size > 1) {
                // The manual sync button appears only when more than one source is configured.
                TouchIconButton(onClick = { app.service.syncNow() }) {
                    syncIcon(anyRunning)
                }
            }
            TouchIconButton(onClick = { app.screen = PcApp.Screen.Settings }) { settingsIcon() }
        },
        actions = {
            ButtonRow(listOf(Btn("Add a server", LpIcons.plus, PillStyle.POSITIVE) {
                app.pickKind = true
            }))
        },
        footer = "by ZalvoTix",
        maxWidth = 920.dp,
    ) {
        UpdateStrip()
        // isPaused is read and written directly on the service; Resume clears it and then reloads
        // the app.
        if (app.service.isPaused) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Note("Syncing is paused.", Lp.amber, LpIcons.pause)
                }
                PillButton("Resume", LpIcons.refresh, {
                    app.service.isPaused = false; app.reload()
                }, style = PillStyle.TONAL, compact = true)
            }
        }
        app.problem?.let { Note(it) }

// Failures of enabled pairs that are not running, with a retry.
        val problems = app.cfg.pairs
            .filter { it.enabled && statuses[it.id]?.running == false }
            .flatMap { pair -> statuses[pair.id]?.failed.orEmpty().map { pair.id to it } }
        // Pairs with no status entry are left out, since the filter needs running to be exactly
        // false. Each failure becomes a (pair id, failure) pair, and retry is called once for each
        // id handed back.
        if (problems.isNotEmpty()) ProblemsCard(problems) { ids -> ids.forEach(app.service::retry) }

        cards.forEachIndexed { i, source ->
// key() keeps each card's composition with it as the user reorders,
// instead of matching cards by position.
            key(source.id) {
                val dragged = dragging == source.id
                // The dragged card is drawn above its neighbours with zIndex, follows dragY and is
                // slightly enlarged; every other card sits at zero offset.
                Box(
                    modifier = Modifier
                        .zIndex(if (dragged) 1f else 0f)
                        .graphicsLayer {
                            translationY = if (dragged) dragY else 0f
                            if (dragged) {
                                scaleX = 1.01f
                                scaleY = 1.01f
                            }
                        }
                        .onSizeChanged { heights[source.id] = it.height },
                ) {
                    ServerCard(
                        app = app,
                        source = source,
                        statuses = statuses,
                        reach = reach,
                        reorder = Reorder(
                            canUp = i > 0,
                            canDown = i < cards.lastIndex,
                            move = { dir -> app.moveCard(source.id, dir) },
                            onDragStart = { dragging = source.id; dragY = 0f },
                            onDrag = { dy ->
                                dragY += dy
                                val order = app.cfg.cards().map { it.id }
                                val idx = order.indexOf(source.id)
                                val nextH = order.getOrNull(idx + 1)?.let(heights::get)
                                val prevH = order.getOrNull(idx - 1)?.let(heights::get)
                                when {
// Crossed the next card's middle — swap down.
                                    nextH != null && dragY > nextH / 2f + gap -> {
                                        // Example: with a next card 200 px tall and a 16 px gap,
                                        // the swap fires once dragY passes 116. dragY then drops
                                        // by 216, e.g. from 120 to -96, so the card stays under
                                        // the pointer in its new slot. A neighbour with no
                                        // measured height never triggers a swap.
                                        app.moveCard(source.id, 1)
                                        dragY -= nextH + gap
                                    }
// Crossed the previous card's middle — swap up.
                                    prevH != null && dragY < -(prevH / 2f + gap) -> {
                                        // Mirror of the downward case: after the move, dragY rises
                                        // by the previous card's height plus the gap.
                                        app.moveCard(source.id, -1)
                                        dragY += prevH + gap
                                    }
                                }
                            },
                            onDragEnd = { dragging = null; dragY = 0f },
                        ),
                    )
                }
            }
        }

        // Merges the recent entries from every pair, newest first by time, keeping at most 30.
        val recent = statuses.values.flatMap { it.recent }.sortedByDescending { it.time }.take(30)
        if (recent.isNotEmpty()) RecentCard(recent)
    }
}
