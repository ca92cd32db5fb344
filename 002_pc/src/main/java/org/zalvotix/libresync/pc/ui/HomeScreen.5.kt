/*
 * Draws one connected source on the home screen. At the top is a header row with its icon, name
 * and status line, a button for changing folders and an overflow menu. Below it sits a grid of the
 * source's enabled folder pairs. Three remembered flags (menu, advanced, leaving) decide which
 * popup is open. Each menu item closes the menu before it raises its dialog's flag. In the shown
 * code, only confirming the leave dialog calls app.disconnect.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Icon
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpDropdownMenu
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libresync.pc.PairStatus
import org.zalvotix.libresync.pc.PcSource
import org.zalvotix.libresync.pc.SourceStatus

/**
 * Per-pair statuses are looked up by pair id. A pair missing from the map is drawn with a default
 * PairStatus rather than skipped.
 */
@Composable
private fun ConnectionSection(
    app: PcApp,
    c: PcSource,
    name: String,
    st: SourceStatus,
    status: Map<String, PairStatus>,
) {
    // These flags are remembered across recompositions. Each is cleared by its own dismiss or
    // confirm handler.
    var menu by remember { mutableStateOf(false) }
    var advanced by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    // The same label is used in the menu item and on the confirm button, so the two always match.
    val out = if (c.isCloud()) "Sign out" else "Disconnect"
    // Disabled pairs are left out of the status line and the grid alike.
    val pairs = app.cfg.pairsOf(c.id).filter { it.enabled }
    // A null problem means the status line is drawn muted. Any non-null problem colours it amber
    // or red.
    val problem = partProblem(c, st)

    // Header: icon, name with its status line, the folder button and the overflow menu.
    Row(Modifier.testTag("part-${c.id}"), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(
            if (c.isCloud()) LpIcons.cloud else LpIcons.folder,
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
                    c.link == "connected" -> Lp.amber
                    else -> Lp.red
                },
                12,
            )
        }
        // This opens the server screen for this source's id, where its folders are picked.
        PillButton("Change folders", LpIcons.sliders, onClick = { app.setScreen(PcApp.Screen.Server(c.id)) },
            modifier = Modifier.testTag("change-${c.id}"), style = PillStyle.OUTLINED, compact = true)
        Box {
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).clickable { menu = true }
                    .padding(8.dp).testTag("menu-${c.id}"),
            ) { Icon(LpIcons.moreH, "$name options", Modifier.size(20.dp), tint = Lp.muted) }
            LpDropdownMenu(expanded = menu, onDismiss = { menu = false }) {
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
                    Detail("Sign-in", if (c.isCloud()) "App password" else "This computer's own key")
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
            title = if (c.isCloud()) "Sign out of $name?" else "Disconnect this computer?",
            icon = LpIcons.signOut, onDismiss = { leaving = false },
            confirm = {
                PillButton(out, LpIcons.signOut, style = PillStyle.DANGER,
                    onClick = { leaving = false; app.disconnect(c.id) })
            },
            message = {
                Text(
                    if (c.isCloud()) "Syncing stops. Files already on this computer and on your server stay where they are."
                    else "Syncing with ${c.serverName} stops and this computer's key is removed there. " +
                        "Files already on this computer and on your server stay where they are.",
                    color = Lp.muted, fontSize = 13.sp,
                )
            },
        )
    }
}
