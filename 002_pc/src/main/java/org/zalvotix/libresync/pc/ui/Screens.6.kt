/*
 * Renders the progress row for one in-flight transfer in a Compose UI. ActiveRow stacks a single
 * line of direction icon, file name and a "done of size" label above a progress Bar fed by the
 * transfer's fraction, and Bar clamps that fraction before drawing.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Icon
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libresync.core.ActiveFile
import org.zalvotix.libresync.core.Sizes

@Composable fun Bar(fraction: Float) {
    // The fraction is clamped to 0..1, so 1.3 draws a full bar and -0.2 an empty one.
    LinearProgressIndicator(
        progress = { fraction.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth(),
        color = Lp.cyan, trackColor = Lp.ink.copy(alpha = .1f),
    )
}

/** In-flight transfer: direction + name + bytes + bar. */
@Composable fun ActiveRow(f: ActiveFile) {
    Column(Modifier.fillMaxWidth().padding(top = 9.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A true upload flag picks the Update icon, and any other value picks Download.
            Icon(if (f.upload) LpIcons.Update else LpIcons.Download, null,
                 Modifier.size(13.dp), tint = Lp.muted)
            androidx.compose.foundation.layout.Spacer(Modifier.width(7.dp))
            // The name takes all width left over, which keeps the size label at the right edge.
            Box(Modifier.weight(1f)) {
                Line(f.name, Lp.ink, 12)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            Line(Sizes.human(f.done) + " of " + Sizes.human(f.size), size = 12)
        }
        Spacer(Modifier.height(4.dp))
        Bar(f.fraction)
    }
}
