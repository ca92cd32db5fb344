/*
 * Thin composable wrappers over the admin UI kit's pill buttons, chips, note lines and text, plus
 * plain helpers that turn a folder kind into an icon and tint, and a pair's direction or a
 * timestamp into a short label. Primary and Secondary differ only in the PillStyle they pass to
 * PillButton, and Secondary switches from TONAL to DANGER when danger is set. Apart from ago,
 * which reads the system clock unless given now, the helpers depend only on their arguments.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libresync.core.FolderKind
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.pc.PcFolders

@Composable
fun Primary(text: String, icon: ImageVector?, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    PillButton(text, icon, onClick, modifier, PillStyle.PRIMARY, enabled)

@Composable
fun Secondary(text: String, icon: ImageVector?, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, danger: Boolean = false) =
    PillButton(text, icon, onClick, modifier, if (danger) PillStyle.DANGER else PillStyle.TONAL, enabled)

@Composable
fun Chip(text: String, tint: Color, icon: ImageVector? = null) = MetaChip(text, icon, tint)

@Composable
fun Line(text: String, color: Color = Lp.muted, size: Int = 13,
         weight: FontWeight? = FontWeight.Normal, maxLines: Int = 1) =
    Text(text, color = color, fontSize = size.sp, fontWeight = weight,
        lineHeight = (size + 5).sp, overflow = TextOverflow.Ellipsis,
        maxLines = maxLines)

@Composable
fun Note(text: String, tint: Color = Lp.amber, icon: ImageVector? = LpIcons.warn) =
    NoteLine(text, tint, icon)

fun kindIcon(k: FolderKind) = when (k) {
    FolderKind.MUSIC -> LpIcons.music
    FolderKind.VIDEO -> LpIcons.video
    FolderKind.PHOTOS -> LpIcons.photos
    FolderKind.OTHER -> LpIcons.folder
}

fun kindTint(k: FolderKind) = when (k) {
    FolderKind.MUSIC -> Color(0xFFF472B6)
    FolderKind.VIDEO -> Color(0xFFA78BFA)
    FolderKind.PHOTOS -> Color(0xFF34D399)
    FolderKind.OTHER -> Color(0xFF60A5FA)
}

/** A finished pair's "where" line; non-path targets show as an empty path. */
fun whereLine(p: FolderPair, app: PcApp): String {
    val at = PcFolders.shown((p.local as? LocalTarget.Path)?.path ?: "", app.paths)
    return when (p.direction) {
        SyncDirection.TWO_WAY -> "Both ways with $at"
        SyncDirection.ONE_WAY_UP -> "Goes up from $at"
        SyncDirection.ONE_WAY_DOWN -> "Comes down to $at"
    }
}

/**
 * A timestamp of zero or below means the event never happened and yields "not yet".
 */
fun ago(ms: Long, now: Long = System.currentTimeMillis()): String =
    if (ms <= 0) "not yet" else {
        // Integer division floors to whole minutes, and a time later than now gives a negative
        // count that falls into "just now".
        val min = (now - ms) / 60_000
        when {
            min < 1 -> "just now"
            min < 60 -> "$min min ago"
            // Hours and days are also floored, so 119 minutes shows "1 h ago" and 3000 minutes
            // shows "2 days ago".
            min < 24 * 60 -> "${min / 60} h ago"
            else -> "${min / (24 * 60)} days ago"
        }
    }
