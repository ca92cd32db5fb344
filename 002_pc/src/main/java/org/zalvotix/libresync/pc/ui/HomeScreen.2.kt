/*
 * Turns a sync status value into how it looks on screen, then draws that look as a small rounded
 * badge. look chooses an icon, a palette colour and a label for each status, and StatusPill
 * renders the result as a coloured dot followed by the label, both drawn in the same tint.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libresync.pc.Pill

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
