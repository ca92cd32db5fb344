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
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.platform.testTag
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.libresync.pc.PairStatus
import org.zalvotix.libresync.pc.PcSource
import org.zalvotix.libresync.pc.SourceStatus
import org.zalvotix.libresync.pc.lastSync
import org.zalvotix.libresync.pc.serverPill
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import org.zalvotix.libresync.pc.Pill
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.pointerInput
import org.zalvotix.admin.ui.Icon
import org.zalvotix.admin.ui.LpDropdownMenu
import org.zalvotix.libresync.core.FolderPair
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.LpDialog
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.fillMaxSize
import org.zalvotix.libresync.core.FolderDefaults
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.Progress
import org.zalvotix.libresync.core.Sizes
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.pc.PcFolders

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
        action = {
            if (app.cfg.sources.size > 1) {
                // The manual sync button appears only when more than one source is configured.
                TouchIconButton(onClick = { app.service.syncNow() }) {
                    syncIcon(anyRunning)
                }
            }
            TouchIconButton(onClick = { app.screen = PcApp.Screen.Settings }) { settingsIcon() }
            ButtonRow(listOf(Btn("Add a server", LpIcons.plus, PillStyle.POSITIVE) {
                app.pickKind = true
            }))
        },
        bottom = { Line("by ZalvoTix", Lp.faint, 12) },
        width = 920.dp,
    ) {
        UpdateStrip()
        // isPaused is read and written directly on the service; Resume clears it and then reloads
        // the app.
        if (app.service.isPaused()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Note("Syncing is paused.", Lp.amber, LpIcons.pause)
                }
                PillButton("Resume", LpIcons.refresh, {
                    app.service.setPaused(false); app.reload()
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
                        s = source,
                        status = statuses,
                        reach = reach,
                        reorder = Reorder(
                            canUp = i > 0,
                            canDown = i < cards.lastIndex,
                            move = { dir -> app.moveCard(source.id, dir) },
                            start = { dragging = source.id; dragY = 0f },
                            drag = { dy ->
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
                            end = { dragging = null; dragY = 0f },
                        ),
                    )
                }
            }
        }

        // Merges the recent entries from every pair, newest first by time, keeping at most 30.
        val recent = statuses.values.flatMap { it.recent }.sortedByDescending { it.atMs }.take(30)
        if (recent.isNotEmpty()) RecentCard(recent)
    }
}

/*
 * Shows one collapsible card per server by joining the server with its parts into a single
 * connection list. The enabled pairs of those connections set the last-sync value, the status pill
 * and whether a sync button appears. The open flag stored in config decides whether the notices,
 * sections and button are drawn at all.
 */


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
                    PcSource.DISCONNECTED -> SignInAgain(app, "This computer was disconnected.")
                    PcSource.REMOVED -> SignInAgain(app, "You're no longer on " + c.serverName + ".")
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

/*
 * Turns a sync status value into how it looks on screen, then draws that look as a small rounded
 * badge. look chooses an icon, a palette colour and a label for each status, and StatusPill
 * renders the result as a coloured dot followed by the label, both drawn in the same tint.
 */


/** Map a [Pill] to its display text, colour and icon (LP palette). `last` is the timestamp
 *  shown in the "Synced <when>" line. */
internal fun look(p: Pill, last: Long): PillLook = when (p) {
    Pill.NEEDS_ATTENTION -> PillLook(LpIcons.warn, Lp.red, "Needs attention")
    Pill.CANT_REACH -> PillLook(LpIcons.wifi, Lp.amber, "Can't reach")
    Pill.NO_FOLDERS -> PillLook(LpIcons.folder, Lp.muted, "No folders")
    Pill.SYNCING -> PillLook(LpIcons.refresh, Lp.amber, "Syncing…")
    Pill.PAUSED -> PillLook(LpIcons.pause, Lp.muted, "Paused")
    // FAILED looks exactly like NEEDS_ATTENTION, with the same icon, red and label, so the two
    // cannot be told apart on screen.
    Pill.FAILED -> PillLook(LpIcons.warn, Lp.red, "Needs attention")
    Pill.NOT_SYNCED -> PillLook(LpIcons.clock, Lp.muted, "Not synced yet")
    // Only this branch reads last; every other status ignores the timestamp.
    Pill.SYNCED -> PillLook(LpIcons.checkCircle, Lp.green, "Synced " + ago(last))
}

@Composable
internal fun StatusPill(p: PillLook) {
    // RoundedCornerShape(50) means 50 percent corners, which gives fully round ends; the fill is
    // the tint at 16% alpha.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(p.tint.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 6dp dot uses the full-strength tint, so it stands out against the faint fill.
        Box(
            Modifier.size(6.dp).clip(CircleShape).background(p.tint),
        )
        Spacer(Modifier.width(6.dp))
        // The label reuses the dot's tint and passes 12 to Line.
        Line(p.text, p.tint, 12)
    }
}

/*
 * Renders the drag handle beside each group in the grid, with two ways to drive the same Reorder:
 * a menu opened by a click that requests one-step moves, and a drag gesture that reports its
 * start, vertical deltas and end. Only the menu's open or closed state is held here, while the
 * move limits come from the Reorder passed in.
 */


/**
 * Drag handle for reordering the groups grid.
 *
 * A click opens an Up/Down menu; a drag ([detectDragGestures] only starts past touch-slop) calls
 * [Reorder.start], feeds the vertical pointer delta to [Reorder.drag], and calls [Reorder.end] when
 * the drag ends or is cancelled. The latest [Reorder] is read through [rememberUpdatedState] so the
 * pointer handler doesn't restart on recomposition.
 */
@Composable
private fun Grip(id: String, name: String, r: Reorder) {
    // Each grip remembers its own flag, so opening one grip's menu leaves the others closed;
    // dismissing the menu or choosing either item clears it.
    var menu by remember { mutableStateOf(false) }
    val cur = rememberUpdatedState(r)
    Box(
        Modifier.width(30.dp).height(40.dp).clip(RoundedCornerShape(10.dp))
            .testTag("grip-$id")
            .clickable { menu = true }
            .pointerInput(Unit) {
                // The pointerInput key is Unit, so this gesture coroutine lasts as long as the
                // grip and reaches the current Reorder only through cur. Each change is consumed
                // so other pointer handlers see the movement as taken, and only its y component is
                // passed on: a drag of (12, -30) px reports -30.
                detectDragGestures(
                    onDragStart = { cur.value.start() },
                    onDragEnd = { cur.value.end() },
                    onDragCancel = { cur.value.end() },
                    onDrag = { change, drag -> change.consume(); cur.value.drag(drag.y) },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The content description uses the group name, while the test tag uses the id.
        Icon(LpIcons.grip, "Move $name", Modifier.size(20.dp), tint = Lp.faint)

        // Up/Down menu opened by clicking the grip; each item is disabled when that move isn't possible.
        LpDropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The menu closes before the move is requested, and the steps are -1 for up and 1 for
            // down, matching the item labels.
            DropdownMenuItem(text = { Text("Move Up") },
                onClick = { menu = false; r.move(-1) },
                leadingIcon = { Icon(Icons.Filled.KeyboardArrowUp, "Move Up", Modifier.size(20.dp), tint = Lp.faint) },
                enabled = r.canUp)
            DropdownMenuItem(text = { Text("Move Down") },
                onClick = { menu = false; r.move(1) },
                leadingIcon = { Icon(Icons.Filled.KeyboardArrowDown, "Move Down", Modifier.size(20.dp), tint = Lp.faint) },
                enabled = r.canDown)
        }
    }
}

/*
 * Builds the home screen's per-source text and a sign-in prompt. partProblem turns a source's link
 * state and reachability into a short problem label. sectionLine shows that label in place of
 * everything else, or else gives a folder count with sync state. SignInAgain pairs a red reason
 * note with a button that switches the app to the welcome screen.
 */


// A red note with the reason, next to a button that goes back to the welcome screen.
@Composable
private fun SignInAgain(app: PcApp, why: String) {
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the note take the leftover width, so the button keeps its size at the
        // row's end.
        Box(Modifier.weight(1f)) { Note(why, Lp.red) }
        Spacer(Modifier.width(10.dp))
        PillButton(
            "Sign in again",
            LpIcons.signIn,
            { app.screen = PcApp.Screen.Welcome },
            style = PillStyle.FILLED,
            compact = true,
        )
    }
}

// A plain name for a source's section: the product name for Cloud, or
// "Shared folders", with the person beside it where several people share folders.
fun sectionName(s: PcSource, inCard: List<PcSource> = emptyList()): String =
    if (s.isCloud) s.product ?: "Nextcloud"
    else if (inCard.count { !it.isCloud } > 1) "Shared folders · ${s.person}" else "Shared folders"

/**
 * The link check comes first, so a disconnected source reads "Sign in again" even if it is also
 * unreachable; a null status is never a reach problem.
 */
fun partProblem(s: PcSource, st: SourceStatus?): String? = when {
    s.link != PcSource.CONNECTED -> "Sign in again"
    st?.reach == SourceStatus.Reach.UNREACHABLE -> "Can't reach it"
    else -> null
}

fun sectionLine(
    s: PcSource,
    st: SourceStatus?,
    pairs: List<FolderPair>,
    status: Map<String, PairStatus>,
): String {
    // A problem replaces the whole line, so the folder count is not shown.
    partProblem(s, st)?.let { return it }
    val n = if (pairs.size == 1) "1 folder" else "${pairs.size} folders"
    val last = lastSync(pairs.map { it.id }, status)
    // Order matters: with three pairs and one running the line is "3 folders · syncing…" whatever
    // the last sync time; a last time of zero or less means "not synced yet".
    return when {
        pairs.isEmpty() -> "No folders on"
        pairs.any { status[it.id]?.running == true } -> "$n · syncing…"
        last <= 0L -> "$n · not synced yet"
        else -> "$n · synced ${ago(last)}"
    }
}

/*
 * Draws one connected source on the home screen. At the top is a header row with its icon, name
 * and status line, a button for changing folders and an overflow menu. Below it sits a grid of the
 * source's enabled folder pairs. Three remembered flags (menu, advanced, leaving) decide which
 * popup is open. Each menu item closes the menu before it raises its dialog's flag. In the shown
 * code, only confirming the leave dialog calls app.disconnect.
 */


/**
 * Per-pair statuses are looked up by pair id. A pair missing from the map is drawn with a default
 * PairStatus rather than skipped.
 */
@Composable
private fun ConnectionSection(
    app: PcApp,
    c: PcSource,
    name: String,
    st: SourceStatus?,
    status: Map<String, PairStatus>,
) {
    // These flags are remembered across recompositions. Each is cleared by its own dismiss or
    // confirm handler.
    var menu by remember { mutableStateOf(false) }
    var advanced by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    // The same label is used in the menu item and on the confirm button, so the two always match.
    val out = if (c.isCloud) "Sign out" else "Disconnect"
    // Disabled pairs are left out of the status line and the grid alike.
    val pairs = app.cfg.pairsOf(c.id).filter { it.enabled }
    // A null problem means the status line is drawn muted. Any non-null problem colours it amber
    // or red.
    val problem = partProblem(c, st)

    // Header: icon, name with its status line, the folder button and the overflow menu.
    Row(Modifier.testTag("part-${c.id}"), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(
            if (c.isCloud) LpIcons.cloud else LpIcons.folder,
            Lp.cyan, 30.dp
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Line(name, Lp.ink, 14, FontWeight.SemiBold)
            Line(
                sectionLine(c, st, pairs, status),
                when {
                    problem == null -> Lp.muted
                    // A problem on a source whose link is still "connected" shows amber. A problem
                    // with any other link value shows red.
                    c.link == PcSource.CONNECTED -> Lp.amber
                    else -> Lp.red
                },
                12,
            )
        }
        // This opens the server screen for this source's id, where its folders are picked.
        PillButton("Change folders", LpIcons.sliders, onClick = { app.screen = PcApp.Screen.Server(c.id) },
            modifier = Modifier.testTag("change-${c.id}"), style = PillStyle.OUTLINED, compact = true)
        Box {
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).clickable { menu = true }
                    .padding(8.dp).testTag("menu-${c.id}"),
            ) { Icon(LpIcons.moreH, "$name options", Modifier.size(20.dp), tint = Lp.muted) }
            LpDropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    { Text("Advanced") },
                    { menu = false; advanced = true },
                    leadingIcon = { Icon(LpIcons.gear, null, tint = Lp.muted) },
                )
                DropdownMenuItem(
                    { Text(out, color = Lp.red) },
                    { menu = false; leaving = true },
                    leadingIcon = { Icon(LpIcons.signOut, null, tint = Lp.red) },
                )
            }
        }
    }
    // With no enabled pairs, neither the spacer nor the grid is drawn, so the section is just the
    // header.
    if (pairs.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Two folders side by side once there is room for them.
            val columns = if (maxWidth >= 560.dp) 2 else 1
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // For example, 3 pairs at 2 columns chunk into rows of 2 and 1. The short row gets
                // one weighted spacer, so the lone folder keeps half the width instead of
                // stretching.
                for (row in pairs.chunked(columns)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (p in row) {
                            Box(Modifier.weight(1f)) {
                                FolderRow(app, p, status[p.id] ?: PairStatus())
                            }
                        }
                        // Empty cells keep a short last row in the grid.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }

    if (advanced) {
        LpDialog(
            title = "Advanced", onDismiss = { advanced = false },
            confirm = {
                PillButton("Done", null, onClick = { advanced = false }, style = PillStyle.TONAL)
            },
            false, icon = LpIcons.gear,
            message = {
                val inUse = c.dav.ifBlank { c.api }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Detail("Signed in as", c.person)
                    Detail("Sign-in", if (c.isCloud) "App password" else "This computer's own key")
                    // inUse is the dav address, or the api address when dav is blank.
                    Detail("Address in use", inUse)
                    // Every address URL plus primaryDav, if it is set, is de-duplicated, and the
                    // one in use is removed. Two entries of the same URL thus appear once, and not
                    // at all if that URL is in use.
                    val others = (c.addresses.map { it.url } + listOfNotNull(c.primaryDav))
                        .distinct().minus(inUse)
                    // When no other address remains, the row is left out instead of showing an
                    // empty value.
                    if (others.isNotEmpty()) {
                        Detail("Other addresses", others.joinToString("\n"))
                    }
                }
            },
        )
    }

    if (leaving) {
        // Confirming clears the flag first and then calls app.disconnect with the source id.
        // Dismissing only clears the flag. The title and message differ between cloud sources and
        // this computer's own key.
        LpDialog(
            title = if (c.isCloud) "Sign out of $name?" else "Disconnect this computer?",
            icon = LpIcons.signOut, onDismiss = { leaving = false },
            confirm = {
                PillButton(out, LpIcons.signOut, style = PillStyle.DANGER,
                    onClick = { leaving = false; app.disconnect(c.id) })
            },
            message = {
                Text(
                    if (c.isCloud) "Syncing stops. Files already on this computer and on your server stay where they are."
                    else "Syncing with ${c.serverName} stops and this computer's key is removed there. " +
                        "Files already on this computer and on your server stay where they are.",
                    color = Lp.muted, fontSize = 13.sp,
                )
            },
        )
    }
}

/*
 * Renders parts of a home screen: a label over a copyable value, and a mapping from a folder
 * pair's sync status to a colour and message. The `when` checks run in order, so an active run
 * hides failures and errors, and failed files outrank a stored error.
 */


/** A small label with its value beneath it; the value can be selected and copied. */
@Composable
private fun Detail(label: String, value: String) {
    Column {
        Line(label, size = 12)
        SelectionContainer {
            Text(value, color = Lp.ink, fontSize = 13.sp)
        }
    }
}

/** A folder row's status line: colour is the state, the words say what's happening. */
private fun folderLine(st: PairStatus): Pair<Color, String> = when {
    // A run whose filesTotal is still 0 shows "Checking" instead of "Syncing 0 of 0".
    st.running && st.filesTotal == 0 -> Pair(Lp.cyan, "Checking for changes…")
    st.running -> Pair(Lp.cyan, "Syncing ${st.filesDone} of ${st.filesTotal}…")
    st.failed.isNotEmpty() -> Pair(
        Lp.amber,
        if (st.failed.size == 1) "1 file couldn't sync" else "${st.failed.size} files couldn't sync",
    )
    st.error != null -> Pair(Lp.amber, "Couldn't sync, click for why")
    // A lastSyncMs of zero or below means no sync has finished yet.
    st.lastSyncMs <= 0L -> Pair(Lp.muted, "Waiting for the first sync")
    else -> Pair(Lp.green, "Up to date · ${ago(st.lastSyncMs)}")
}

/*
 * Draws the PC home screen from the app's observed UI state. The top card lists the sync folder
 * pairs with Sync now and Manage actions. Below it comes either a prompt to connect a remote or
 * this machine's recent transfers followed by the recent card. HomeScreen collects `app.ui` so
 * each emission recomposes with the latest pairs, status map, sections and recents. FolderRow
 * draws one pair from its PairStatus and keeps its own flag for the details dialog. Navigation
 * goes back to the caller through onFolders and onOpenFile.
 */


// One sync folder pair: its status line, an Open action and a details dialog.
@Composable private fun FolderRow(app: PcApp, p: FolderPair, st: PairStatus) {
    // The flag lives in this row's composition, so each pair has its own dialog and closing it
    // only resets this row.
    var details by remember { mutableStateOf(false) }
    // folderLine returns the colour and the text together, so the status line's tint always
    // matches its wording.
    val (tint, line) = folderLine(st)
    // The name and status open the details; Open sits beside them.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Lp.ink.copy(alpha = 0.06f)).padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(kindIcon(p.kind), null, Modifier.size(16.dp), tint = kindTint(p.kind))
            Spacer(Modifier.width(10.dp))
            // The weight lets the name and status take all the width left over, which pushes Open
            // to the row's end; the click area covers only this column.
            Column(Modifier.weight(1f).clickable { details = true }.testTag("row-${p.id}")) {
                Line(FolderDefaults.shown(p.name), Lp.ink, size = 13, weight = FontWeight.Medium)
                Line(line, tint, 12)
            }
            Spacer(Modifier.width(6.dp))
            // Only a LocalTarget.Path carries a path; for any other local target openFolder
            // receives an empty string.
            PillButton("Open", null, { app.openFolder((p.local as? LocalTarget.Path)?.path.orEmpty()) },
                Modifier.testTag("open-${p.id}"), PillStyle.OUTLINED, fullWidth = true)
        }
        if (st.running) {
            // Byte progress when there is any, otherwise the file count.
            val fraction = when {
                // Converting to Float before dividing avoids integer division: 50,000,000 of
                // 200,000,000 bytes gives 0.25 rather than 0.
                st.bytesTotal > 0L -> st.bytesDone.toFloat() / st.bytesTotal
                // This is used only when no byte total is known: 3 of 12 files gives 0.25; with
                // neither total the bar stays at 0.
                st.filesTotal > 0 -> st.filesDone.toFloat() / st.filesTotal
                else -> 0f
            }
            Spacer(Modifier.height(6.dp)); Bar(fraction)
            // The file count left is clamped at zero, so 13 done of 12 shows 0 left rather than
            // -1.
            if (st.filesTotal > 0) {
                // Count what is left, together with the bytes left and the rate.
                val left = Progress.line(
                    filesLeft = (st.filesTotal - st.filesDone).coerceAtLeast(0),
                    bytesLeft = st.bytesTotal - st.bytesDone,
                    bytesPerSec = st.bytesPerSec,
                )
                // Progress.line can come back empty, and then no line is drawn under the bar.
                if (left.isNotEmpty()) Line(left, size = 12)
            }
        }
    }
    if (details) LpDialog(FolderDefaults.shown(p.name), onDismiss = { details = false },
        confirm = { PillButton("Done", null, onClick = { details = false }, style = PillStyle.TONAL) },
        false, icon = kindIcon(p.kind)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // How the folder moves between this machine and the server.
            val how = when (p.direction) {
                // Any direction other than these two, whatever is added later, falls to the else
                // and is described as coming down.
                SyncDirection.ONE_WAY_UP -> "Goes up from"
                SyncDirection.TWO_WAY -> "Both ways with"
                else -> "Comes down to"
            }
            // The same LocalTarget.Path check as the Open button; the path is shown in the form
            // PcFolders.shown gives it for these app paths.
            Detail(how, PcFolders.shown((p.local as? LocalTarget.Path)?.path.orEmpty(), app.paths))
            Detail("On the server", p.remotePath)
            Detail("Last sync", ago(st.lastSyncMs))
            // During a pull: how much is it, and how much of that is in.
            if (st.bytesTotal > 0L && st.running) Detail("So far", "${Sizes.human(st.bytesDone)} of ${Sizes.human(st.bytesTotal)}")
            // Which files are in progress right now.
            if (st.running) st.active.forEach { ActiveRow(it) }
            // The error stays selectable so it can be copied.
            val err = st.error
            // Copying st.error into a local val lets the null check smart-cast it for Line.
            if (err != null) SelectionContainer { Line(err) }
        }
    }
}

/** The manual sync button's icon; it turns to the accent colour while a sync runs. */
@Composable
private fun syncIcon(running: Boolean) =
    Icon(LpIcons.refresh, "Sync now", Modifier.size(22.dp), tint = if (running) Lp.cyan else Lp.muted)

@Composable
private fun settingsIcon() = Icon(LpIcons.gear, "Settings", Modifier.size(22.dp), tint = Lp.muted)

/** A server card's header: grip, badge, name and person, the status pill, and the open/close toggle. */
@Composable
private fun ServerCardContent(s: PcSource, reorder: Reorder, app: PcApp, pill: Pill, last: Long, open: Boolean, person: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Grip(s.id, s.serverName, reorder)
        Spacer(Modifier.width(6.dp))
        IconBadge(if (s.isCloud) LpIcons.cloud else LpIcons.server, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Line(s.serverName, Lp.ink, 16, FontWeight.SemiBold)
            if (person.isNotEmpty()) Line("Signed in as $person", size = 12)
        }
        StatusPill(look(pill, last))
        TouchIconButton(onClick = { app.toggleCard(s.id) }) {
            Icon(if (open) LpIcons.update else LpIcons.chevronDown, if (open) "Close" else "Open",
                Modifier.size(20.dp).testTag("toggle-${s.id}"), tint = Lp.muted)
        }
    }
}
