/*
 * Shows one server choice as a row with a server icon badge, the server name and subtitle, and
 * under it a full-width button that passes the choice and the socket file to the app's continueAs.
 * The class only holds these three values and reads them when composing. Its invoke is an
 * extension on ColumnScope, so it must be called inside a Column.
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

import java.io.File

import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.login.Choice

// One server choice offered to the user to "continue as X".
internal class WelcomeChoiceContent(
    private val choice: Choice,
    private val app: PcApp,
    private val sock: File,
) {
    /**
     * The ColumnScope receiver means the row, the 12dp spacer and the button stack vertically in
     * the caller's Column.
     */
    @Composable
    fun ColumnScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBadge(LpIcons.server, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever row width is left after the 40dp badge and
            // the 12dp spacer.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Line(choice.serverName, Lp.ink, 15, FontWeight.SemiBold)
                Line(choice.subtitle)
            }
        }
        Spacer(Modifier.height(12.dp))
        // An empty or whitespace-only person gives plain "Continue". A person of "x" gives
        // "Continue as x".
        Primary(
            text = if (choice.person.isBlank()) "Continue"
            else "Continue as ${choice.person}",
            icon = LpIcons.arrowRight,
            onClick = { app.continueAs(sock, choice) },
            modifier = Modifier.fillMaxWidth(),
        )
    }

}
