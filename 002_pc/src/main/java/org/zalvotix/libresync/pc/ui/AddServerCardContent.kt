/*
 * Builds the body of a card that offers to add a file app from a server, reading only the four
 * constructor values and keeping no state of its own. Rendering must run inside a Column, since
 * invoke extends ColumnScope; pressing the button passes the source id and file app to
 * app.addCloudApp.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libresync.core.LpFileApp
import org.zalvotix.libresync.pc.PcSource

/**
 * Card content for adding a cloud app from a server: a row with an icon badge
 * and two lines of text, then a full-width "Add <title>" button that is only
 * enabled once [ready] is true.
 */
internal class AddServerCardContent(
    private val fileApp: LpFileApp,
    private val app: PcApp,
    private val source: PcSource,
    private val ready: Boolean,
) {
    /**
     * Needs both this object and a ColumnScope receiver in scope, so its rows are emitted straight
     * into the caller's Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconBadge(LpIcons.cloud, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the 40 dp badge and 12 dp gap.
            Column(Modifier.weight(1f)) {
                // For a title "Files" and server "Home" this reads "Files on Home".
                Line(
                    text = "${fileApp.title} on ${source.serverName}",
                    color = Lp.ink,
                    size = 15,
                    weight = FontWeight.SemiBold,
                )
                Line("Nothing to type. Uses your ZalvoTix sign-in.", maxLines = 2)
            }
        }
        Spacer(Modifier.height(10.dp))
        // While ready is false the button stays disabled, so addCloudApp cannot be reached from
        // this card.
        Primary(
            "Add ${fileApp.title}",
            LpIcons.plus,
            { app.addCloudApp(source.id, fileApp) },
            Modifier.fillMaxWidth(),
            enabled = ready,
        )
    }
}
