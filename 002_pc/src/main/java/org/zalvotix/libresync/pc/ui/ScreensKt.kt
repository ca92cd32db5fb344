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
import kotlin.Pair
import org.zalvotix.admin.ui.Icon
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libresync.core.FileProblem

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
      Icon(LpIcons.Warn, null, Modifier.size(18.dp), tint = Lp.Amber)
      Spacer(Modifier.width(9.dp))
      // With zero failures this reads "0 files couldn't sync".
      Line(
        text = if (failed.size == 1) "1 file couldn't sync" else "${failed.size} files couldn't sync",
        color = Lp.Ink,
        size = 15,
        weight = FontWeight.SemiBold,
      )
    }
    // take tolerates shorter lists: 3 failures show 3 either way, while 150 expanded show 100.
    val shown = if (showAll.value) 100 else 5
    failed.take(shown).forEach { (_, p) ->
      Column(Modifier.padding(top = 9.dp)) {
        Line(p.name, color = Lp.Ink, size = 13)
        Line(p.reason, color = Lp.Amber, size = 12, maxLines = 2)
      }
    }
    // With exactly five failures no toggle appears, since all already fit.
    if (failed.size > 5) More(showAll.value, failed.size) { showAll.value = !showAll.value }
    Spacer(Modifier.height(12.dp))
    // Retry sends every failed key, including ones not shown, deduplicated in first-seen order: a,
    // b, a becomes a, b.
    Secondary("Try again", icon = LpIcons.Refresh, onClick = { retry(failed.map { it.first }.distinct()) }, modifier = Modifier.fillMaxWidth())
  }
}
