/*
 * Renders a card listing finished transfers, each row showing an upload-or-done icon, the file
 * name and a time label. The remembered flag `all` decides whether the first 3 or up to 30 entries
 * show. `More` flips that flag through the callback it receives, and Compose then redraws the card
 * with the other slice.
 */
@file:JvmName("ScreensKt")
@file:Suppress("TooManyFunctions")

package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libresync.core.FinishedFile

// ---------- Recent transfers (showing the most recent 3, expandable) ----------
@Composable
fun RecentCard(recent: List<FinishedFile>) {
    // `remember` keeps the expanded flag across recompositions, so the card stays open or closed
    // while new entries arrive.
    var all by remember { mutableStateOf(false) }
    LpCard(Modifier.testTag("recent")) {
        Line("Recent", Lp.Ink, 15, FontWeight.SemiBold)
        // `take` copes with short lists: with 2 entries both branches show 2, and with 50 entries
        // they show 3 or 30.
        val shown = if (all) recent.take(30) else recent.take(3)
        shown.forEach { f ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Uploads get the Update icon and other entries get CheckCircle, both tinted
                // green, with no content description.
                Icon(if (f.upload) LpIcons.Update else LpIcons.CheckCircle, null, Modifier.size(14.dp), tint = Lp.Green)
                Spacer(Modifier.width(8.dp))
                // The weighted box gives the name the remaining width so the
                // time column stays in the row.
                Box(Modifier.weight(1f)) {
                    Line(f.name, color = Lp.Ink, size = 13)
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
        color = Lp.Cyan,
        fontSize = 13.sp,
    )
}
