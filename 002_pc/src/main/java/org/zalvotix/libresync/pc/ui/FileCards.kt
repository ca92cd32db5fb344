@file:Suppress("TooManyFunctions")

/*
 * Renders a Compose card that summarizes files that failed to sync. It shows each problem's name
 * and reason and offers a retry action. Input arrives as pairs of a key string and a FileProblem;
 * only the problem half is displayed, and the key half is returned through the retry callback.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Icon
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libresync.core.FileProblem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import org.zalvotix.libresync.core.FinishedFile

/**
 * Card that lists files that failed to sync and offers to retry them.
 * Shows the first five problems, or up to 100 once expanded.
 */
@Composable
fun ProblemsCard(
  failed: List<Pair<String, FileProblem>>,
  retry: (List<String>) -> Unit,
) {
  // Remembered so the expanded flag survives recomposition; toggling it recomposes the card with a
  // new take limit.
  val showAll = remember { mutableStateOf(false) }
  LpCard(modifier = Modifier.testTag("problems")) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(LpIcons.warn, null, Modifier.size(18.dp), tint = Lp.amber)
      Spacer(Modifier.width(9.dp))
      // With zero failures this reads "0 files couldn't sync".
      Line(
        text = if (failed.size == 1) "1 file couldn't sync" else "${failed.size} files couldn't sync",
        color = Lp.ink,
        size = 15,
        weight = FontWeight.SemiBold,
      )
    }
    // take tolerates shorter lists: 3 failures show 3 either way, while 150 expanded show 100.
    val shown = if (showAll.value) 100 else 5
    failed.take(shown).forEach { (_, p) ->
      Column(Modifier.padding(top = 9.dp)) {
        Line(p.name, color = Lp.ink, size = 13)
        Line(p.reason, color = Lp.amber, size = 12, maxLines = 2)
      }
    }
    // With exactly five failures no toggle appears, since all already fit.
    if (failed.size > 5) More(showAll.value, failed.size) { showAll.value = !showAll.value }
    Spacer(Modifier.height(12.dp))
    // Retry sends every failed key, including ones not shown, deduplicated in first-seen order: a,
    // b, a becomes a, b.
    Secondary("Try again", icon = LpIcons.refresh, onClick = { retry(failed.map { it.first }.distinct()) }, modifier = Modifier.fillMaxWidth())
  }
}

/*
 * Renders a card listing finished transfers, each row showing an upload-or-done icon, the file
 * name and a time label. The remembered flag `all` decides whether the first 3 or up to 30 entries
 * show. `More` flips that flag through the callback it receives, and Compose then redraws the card
 * with the other slice.
 */



// ---------- Recent transfers (showing the most recent 3, expandable) ----------
@Composable
fun RecentCard(recent: List<FinishedFile>) {
    // `remember` keeps the expanded flag across recompositions, so the card stays open or closed
    // while new entries arrive.
    var all by remember { mutableStateOf(false) }
    LpCard(Modifier.testTag("recent")) {
        Line("Recent", Lp.ink, 15, FontWeight.SemiBold)
        // `take` copes with short lists: with 2 entries both branches show 2, and with 50 entries
        // they show 3 or 30.
        val shown = if (all) recent.take(30) else recent.take(3)
        shown.forEach { f ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Uploads get the Update icon and other entries get CheckCircle, both tinted
                // green, with no content description.
                Icon(if (f.upload) LpIcons.update else LpIcons.checkCircle, null, Modifier.size(14.dp), tint = Lp.green)
                Spacer(Modifier.width(8.dp))
                // The weighted box gives the name the remaining width so the
                // time column stays in the row.
                Box(Modifier.weight(1f)) {
                    Line(f.name, color = Lp.ink, size = 13)
                }
                Spacer(Modifier.width(8.dp))
                // `ago` receives the entry's `atMs` value to produce the right-hand time column.
                Line(ago(f.atMs), size = 12)
            }
        }
        // With 3 or fewer entries the collapsed view already shows them all, so no toggle is
        // drawn.
        if (recent.size > 3) {
            More(
                open = all,
                total = recent.size,
                toggle = { all = !all },
            )
        }
    }
}

/**
 * "Show all N" / "Show less" toggle for the recent-files card.
 */
@Composable
private fun More(open: Boolean, total: Int, toggle: () -> Unit) {
    // Clipping before `clickable` keeps the press feedback inside the rounded shape, and the inner
    // padding enlarges the tap area within it.
    Text(
        if (open) "Show less" else "Show all $total",
        Modifier
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = toggle)
            .padding(4.dp),
        color = Lp.cyan,
        fontSize = 13.sp,
    )
}
