/*
 * Renders parts of a home screen: a label over a copyable value, and a mapping from a folder
 * pair's sync status to a colour and message. The `when` checks run in order, so an active run
 * hides failures and errors, and failed files outrank a stored error.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.libresync.pc.PairStatus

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
