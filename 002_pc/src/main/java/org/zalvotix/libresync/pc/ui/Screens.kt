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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.Spacing
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpField
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.ChoiceChip
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import org.zalvotix.admin.ui.Icon
import org.zalvotix.libresync.core.ActiveFile
import org.zalvotix.libresync.core.Sizes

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

/*
 * Builds a shared page scaffold in Compose. The caller passes a title and content lambdas, and
 * Frame places them in a centred column capped at `width`. Layout runs from the background wrapper
 * to the header, then a weighted scrolling area, then an optional footer. The only state is the
 * remembered scroll position.
 */


// Screen frame: themed background, a title header, a scrolling content area and an optional
// bottom section, all limited to the given width.
@Composable
fun Frame(
    title: String,
    back: (() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    bottom: (@Composable ColumnScope.() -> Unit)? = null,
    sub: String? = null,
    width: Dp = 640.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    NebulaBackground {
        // TopCenter centres the capped column when the window is wider than `width`; for example,
        // a 1000dp window with the default 640dp leaves 180dp on each side.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier.widthIn(max = width).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Without a back button the header shows the app icon instead.
                Header(title, sub, back, if (back == null) LpIcons.bothWays else null) {
                    // The action runs with the header's RowScope receiver, so row modifiers work
                    // inside it; a null action leaves the slot empty.
                    action?.invoke(this)
                }
                // weight(1f) gives this column all height left after the header and footer, which
                // keeps the footer pinned. Padding comes after verticalScroll, so it scrolls with
                // the content.
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = Spacing.pagePadding, top = 8.dp, end = Spacing.pagePadding, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
                    content = content,
                )
                // A null bottom adds no column, so no footer padding is reserved.
                if (bottom != null) {
                    Column(
                        Modifier.fillMaxWidth()
                            .padding(start = Spacing.pagePadding, end = Spacing.pagePadding, bottom = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        content = bottom,
                    )
                }
            }
        }
    }
}

/*
 * Two composable screens for a desktop sync client, both reading from and acting on a shared
 * PcApp. PairWithCode keeps the typed server address and pairing code in local state and passes
 * both to app.pairWithCode. Found shows the folder pairs of one configured source and offers a
 * Start action that calls app.start(). If the source id is not found in app.cfg, Found sets
 * app.screen to Home and draws nothing.
 */


@Composable
fun PairWithCode(app: PcApp) {
    // Both fields start empty, so the Pair button starts disabled; remember keeps the typed text
    // across recompositions.
    var addr by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    LpCard {
        Line("Pair with a code", color = Lp.ink, size = 15, weight = FontWeight.SemiBold)
        Line("On your server: Shared folders, then Add a device. Type its " +
            "address and the code it shows.", maxLines = 3)
        Spacer(Modifier.height(10.dp))
        LpField("Server address", addr, { addr = it })
        Spacer(Modifier.height(8.dp))
        LpField("Pairing code", code, { code = it })
        Spacer(Modifier.height(12.dp))
        // Pair stays disabled while either field is blank or app.busy is non-null. A
        // whitespace-only address counts as blank, so "  " does not enable it.
        Primary("Pair", LpIcons.key, { app.pairWithCode(addr, code) }, Modifier.fillMaxWidth(),
            enabled = addr.isNotBlank() && code.isNotBlank() && app.busy == null)
    }
}

@Composable
fun Found(app: PcApp, sourceId: String) {
    // Unknown source: fall back to the home screen.
    val s = app.cfg.source(sourceId) ?: run { app.screen = PcApp.Screen.Home; return }
    val pairs = app.cfg.pairsOf(sourceId)
    Frame("What we found", action = {
        ButtonRow(
            listOf(Btn("Start", LpIcons.check, PillStyle.POSITIVE, onClick = { app.start() })),
            Modifier.testTag("start")
        )
    }) {
        Line("On ${s.serverName}, signed in as ${s.person}",
            color = Lp.muted, size = 14)
        // The hint to switch folders on appears only for cloud sources that have at least one
        // pair.
        if (s.isCloud && pairs.isNotEmpty())
            Line("Switch on the folders to sync with this computer.", maxLines = 2)
        if (pairs.isEmpty()) {
            // Cloud and non-cloud sources get different empty-state wording.
            Note(if (s.isCloud) "This account has no folders yet."
                 else "No shared folders for you here yet. Ask whoever runs " +
                      "${s.serverName}.",
                Lp.cyan, LpIcons.infoCircle)
        }
        // SyncAll and the loop below get the same pairs list. When it is empty, the loop draws no
        // FolderChoice.
        SyncAll(app, pairs)
        for (p in pairs) FolderChoice(app, p)
        Line("Nothing is ever deleted on the server.", maxLines = 2)
    }
}

/*
 * Shows one card whose switch turns all folder pairs on or off together. The switch reads on only
 * when every pair is enabled, and flipping it hands the whole list and the new value to
 * app.setAllEnabled.
 */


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

/*
 * Draws one folder pair as a card and leaves all state in the FolderPair and PcApp it is given. It
 * reads the pair's fields and the app's config to decide what to show, and each control reports
 * changes only through an app call: openFolder, setEnabled or setDirection. The composable keeps
 * no state of its own.
 */


/**
 * One folder row: kind badge, name and location, an open button, an enable switch,
 * the sync direction choices for cloud sources, and a warning where photos go up.
 */
@Composable
fun FolderChoice(app: PcApp, p: FolderPair, canOpen: Boolean = false) {
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(kindIcon(p.kind), kindTint(p.kind), 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all leftover width, so the button and switch keep
            // their natural size at the right edge.
            Column(Modifier.weight(1f)) {
                Line(p.name, Lp.ink, 15, FontWeight.SemiBold)
                Line(whereLine(p, app))
            }
            // The button needs both conditions, so a disabled pair never shows it, and with the
            // default canOpen of false no caller gets it by accident.
            if (canOpen && p.enabled) {
                Secondary("Open", LpIcons.folder, {
                    // Only a local path can be opened; anything else opens "".
                    app.openFolder((p.local as? LocalTarget.Path)?.path ?: "")
                })
                Spacer(Modifier.width(10.dp))
            }
            // The tag is built from the pair id so that each row's switch can be told apart, even
            // when two pairs share a name.
            Box(Modifier.testTag("switch-" + p.id)) {
                LpSwitch(p.enabled, { app.setEnabled(p, it) }, label = p.name)
            }
        }
        // A source missing from the config gives null, which fails the true check, so it is
        // treated like a non-cloud source and gets no chips.
        if (p.enabled && app.cfg.source(p.source)?.isCloud == true) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only down and both-ways are offered, so a pair set to ONE_WAY_UP shows neither
                // chip as selected.
                ChoiceChip(
                    "Download only",
                    LpIcons.download,
                    p.direction == SyncDirection.ONE_WAY_DOWN,
                    { app.setDirection(p, SyncDirection.ONE_WAY_DOWN) },
                    Modifier.weight(1f).testTag("down-" + p.id)
                )
                ChoiceChip(
                    "Both ways",
                    LpIcons.bothWays,
                    p.direction == SyncDirection.TWO_WAY,
                    { app.setDirection(p, SyncDirection.TWO_WAY) },
                    Modifier.weight(1f).testTag("both-" + p.id)
                )
            }
        }
        // This check does not depend on the cloud test above, so an enabled photo pair going up
        // shows the warning whatever its source.
        if (p.kind == FolderKind.PHOTOS && p.direction == SyncDirection.ONE_WAY_UP && p.enabled) {
            Spacer(Modifier.height(8.dp))
            Line("Others on the server can see what goes up.", Lp.amber, 12, maxLines = 2)
        }
    }
}

/*
 * Renders the progress row for one in-flight transfer in a Compose UI. ActiveRow stacks a single
 * line of direction icon, file name and a "done of size" label above a progress Bar fed by the
 * transfer's fraction, and Bar clamps that fraction before drawing.
 */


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
            Icon(if (f.upload) LpIcons.update else LpIcons.download, null,
                 Modifier.size(13.dp), tint = Lp.muted)
            Spacer(Modifier.width(7.dp))
            // The name takes all width left over, which keeps the size label at the right edge.
            Box(Modifier.weight(1f)) {
                Line(f.name, Lp.ink, 12)
            }
            Spacer(Modifier.width(8.dp))
            Line(Sizes.human(f.done) + " of " + Sizes.human(f.size), size = 12)
        }
        Spacer(Modifier.height(4.dp))
        Bar(f.fraction)
    }
}
