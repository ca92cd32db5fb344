/*
 * Draws the PC home screen from the app's observed UI state. The top card lists the sync folder
 * pairs with Sync now and Manage actions. Below it comes either a prompt to connect a remote or
 * this machine's recent transfers followed by the recent card. HomeScreen collects `app.ui` so
 * each emission recomposes with the latest pairs, status map, sections and recents. FolderRow
 * draws one pair from its PairStatus and keeps its own flag for the details dialog. Navigation
 * goes back to the caller through onFolders and onOpenFile.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import org.zalvotix.admin.ui.Icon
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libresync.core.FolderDefaults
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.Progress
import org.zalvotix.libresync.core.Sizes
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.pc.PairStatus
import org.zalvotix.libresync.pc.PcFolders

@Composable fun HomeScreen(app: PcApp, onFolders: () -> Unit, onOpenFile: (String) -> Unit) {
    // Delegating with `by` reads the current value on every recomposition, so the lists and maps
    // below always come from one snapshot of the state.
    val ui by app.ui.collectAsState()
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        FolderCard({ CardIcon(ThemeIcons.Refresh) }, "Sync folders", trailing = {
            Row {
                PillButton("Sync now", ThemeIcons.Refresh, { app.syncNow() }, Modifier.testTag("sync-now"))
                PillButton("Manage", null, onFolders, Modifier.testTag("manage-folders"), style = PillStyle.OUTLINED)
            }
        }) {
            if (ui.pairs.isEmpty()) Line("No folders yet — choose \"Sync folders\" to get started.", Lp.muted)
            else Column(Modifier.testTag("folder-list"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A pair with no entry in the status map yet gets a default PairStatus, so a new
                // folder still draws a row instead of being skipped.
                ui.pairs
                    // A server without it shows as not connected, like the
                    // apps — so do not offer to sync or open into it.
                    .filter { app.capableFor(it.connectionId) }
                    .forEach { FolderRow(app, it, ui.status[it.id] ?: PairStatus()) }
            }
        }
        // With no server connections only the connect prompt is drawn: neither the machine section
        // nor the recent card appears.
        if (app.serverConnections.isEmpty()) FolderCard({ CardIcon(ThemeIcons.CloudOff) }, "No remote connected",
            trailing = { PillButton("Connect remote", null, onFolders, Modifier.testTag("home-connect-remote"), style = PillStyle.TONAL) })
        else {
            // This machine's own transfers are always shown; the rest of the
            // household is folded away until asked for, so a quiet library is
            // actually quiet. It defaults open (see `Ui`) — collapsing is a
            // choice, not the starting point of using the feature.
            if (!expanded(ui.sections, "home:transfers")) SectionBox("This machine",
                leading = { Icon(ThemeIcons.Phone, null, Modifier.size(16.dp), tint = Lp.ok) }) {
                // An empty recents list gets a single muted line instead of an empty column.
                if (ui.recents.isEmpty()) Line("Everything is caught up.", Lp.muted)
                else Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { ui.recents.forEach { RecentRow(it, onOpenFile) } }
            }
            Spacer(Modifier.height(12.dp))
            // RecentCard gets the whole UI snapshot, not just the recents, so it reads what it
            // needs from the same state as the section above.
            RecentCard(ui, onOpenFile)
        }
    }
}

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
                Line(FolderDefaults.shown(p.name), Lp.ink, fontSize = 13, weight = FontWeight.Medium)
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
                    left = (st.filesTotal - st.filesDone).coerceAtLeast(0),
                    leftBytes = st.bytesTotal - st.bytesDone,
                    rate = st.bytesPerSec,
                )
                // Progress.line can come back empty, and then no line is drawn under the bar.
                if (left.isNotEmpty()) Line(left, fontSize = 12)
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
