/*
 * Shows one card whose switch turns all folder pairs on or off together. The switch reads on only
 * when every pair is enabled, and flipping it hands the whole list and the new value to
 * app.setAllEnabled.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.libresync.core.FolderPair

/** Turn every folder on, or every folder off, with a single switch.
 *  Hidden when there are no folders yet. */
@Composable
fun SyncAll(app: PcApp, pairs: List<FolderPair>) {
  // all{} is true on an empty list, so returning first keeps an "on" card from showing for zero
  // folders.
  if (pairs.isEmpty()) return
  // One disabled pair makes the switch read off, so flipping it passes true for every pair.
  val on = pairs.all { it.enabled }
  LpCard(Modifier.testTag("sync-all"), on) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconBadge(LpIcons.refresh, Lp.cyan, 40.dp)
      Spacer(Modifier.width(12.dp))
      // Weight 1f fills the spare width and pushes the switch to the right edge.
      Column(Modifier.weight(1f)) {
        Line("Sync all folders", Lp.ink, 15, FontWeight.SemiBold)
        // With 1 pair this reads "1 folder on this computer", and with 3 pairs "3 folders on this
        // computer".
        Line(
          if (on) "${pairs.size} " + (if (pairs.size == 1) "folder" else "folders") + " on this computer"
          else "Off: choose folders one by one below")
      }
      Box(Modifier.testTag("switch-all")) {
        LpSwitch(on, { app.setAllEnabled(pairs, it) }, contentDescription = "Sync all folders")
      }
    }
  }
}
