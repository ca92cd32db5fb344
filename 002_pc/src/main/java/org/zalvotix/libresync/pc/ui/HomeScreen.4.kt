/*
 * Builds the home screen's per-source text and a sign-in prompt. partProblem turns a source's link
 * state and reachability into a short problem label. sectionLine shows that label in place of
 * everything else, or else gives a folder count with sync state. SignInAgain pairs a red reason
 * note with a button that switches the app to the welcome screen.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.pc.PairStatus
import org.zalvotix.libresync.pc.PcSource
import org.zalvotix.libresync.pc.SourceStatus
import org.zalvotix.libresync.pc.lastSync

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
            { app.setScreen(PcApp.Screen.Welcome) },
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
    s.link != "connected" -> "Sign in again"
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
