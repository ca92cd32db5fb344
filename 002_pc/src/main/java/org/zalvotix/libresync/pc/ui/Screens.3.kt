/*
 * Two composable screens for a desktop sync client, both reading from and acting on a shared
 * PcApp. PairWithCode keeps the typed server address and pairing code in local state and passes
 * both to app.pairWithCode. Found shows the folder pairs of one configured source and offers a
 * Start action that calls app.start(). If the source id is not found in app.cfg, Found sets
 * app.screen to Home and draws nothing.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

@Composable
fun PairWithCode(app: PcApp) {
    // Both fields start empty, so the Pair button starts disabled; remember keeps the typed text
    // across recompositions.
    var addr by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    LpCard {
        Line("Pair with a code", color = Lp.Ink, size = 15, weight = FontWeight.SemiBold)
        Line("On your server: Shared folders, then Add a device. Type its " +
            "address and the code it shows.", maxLines = 3)
        Spacer(Modifier.height(10.dp))
        LpField("Server address", addr, { addr = it })
        Spacer(Modifier.height(8.dp))
        LpField("Pairing code", code, { code = it })
        Spacer(Modifier.height(12.dp))
        // Pair stays disabled while either field is blank or app.busy is non-null. A
        // whitespace-only address counts as blank, so "  " does not enable it.
        Primary("Pair", LpIcons.Key, { app.pairWithCode(addr, code) }, Modifier.fillMaxWidth(),
            enabled = addr.isNotBlank() && code.isNotBlank() && app.busy == null)
    }
}

@Composable
fun Found(app: PcApp, sourceId: String) {
    // Unknown source: fall back to the home screen.
    val s = app.cfg.source(sourceId) ?: run { app.screen = PcApp.Screen.Home; return }
    val pairs = app.cfg.pairsOf(sourceId)
    Frame("What we found", actions = {
        ButtonRow(
            listOf(Btn("Start", LpIcons.Check, PillStyle.POSITIVE, onClick = { app.start() })),
            Modifier.testTag("start")
        )
    }) {
        Line("On ${s.serverName}, signed in as ${s.person}",
            color = Lp.Muted, size = 14)
        // The hint to switch folders on appears only for cloud sources that have at least one
        // pair.
        if (s.isCloud() && pairs.isNotEmpty())
            Line("Switch on the folders to sync with this computer.", maxLines = 2)
        if (pairs.isEmpty()) {
            // Cloud and non-cloud sources get different empty-state wording.
            Note(if (s.isCloud()) "This account has no folders yet."
                 else "No shared folders for you here yet. Ask whoever runs " +
                      "${s.serverName}.",
                Lp.Cyan, LpIcons.InfoCircle)
        }
        // SyncAll and the loop below get the same pairs list. When it is empty, the loop draws no
        // FolderChoice.
        SyncAll(app, pairs)
        for (p in pairs) FolderChoice(app, p)
        Line("Nothing is ever deleted on the server.", maxLines = 2)
    }
}
