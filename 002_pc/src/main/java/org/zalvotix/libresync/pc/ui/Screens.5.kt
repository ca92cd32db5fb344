/*
 * Draws one folder pair as a card and leaves all state in the FolderPair and PcApp it is given. It
 * reads the pair's fields and the app's config to decide what to show, and each control reports
 * changes only through an app call: openFolder, setEnabled or setDirection. The composable keeps
 * no state of its own.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.libresync.core.FolderKind
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.SyncDirection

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
