/*
 * Renders the sign-in prompt inside a caller's column: an icon and message row above a row with a
 * wide primary button and a secondary button. The message text and both button actions read from
 * or call into the passed PcApp.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

/** Welcome card body: asks the user to sign in with the ZalvoTix app, offers to open it or check again. */
@Composable
internal fun WelcomeOpenZalvoTix(app: PcApp, column: ColumnScope) = with(column) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.signIn, Lp.cyan, 40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the 40 dp badge and 12 dp gap.
        Column(Modifier.weight(1f)) {
            Line("Sign in with the ZalvoTix app", Lp.ink, 15, FontWeight.SemiBold)
            Line(
                when (app.choices) {
                    // Only a null app.choices picks this text; any non-null value, even an empty
                    // one, picks the other.
                    null -> "Open it on this computer, then come back here."
                    else -> "It isn't signed in to a server with shared folders."
                },
                maxLines = 2,
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // weight(1f) makes this button fill the row beside Secondary, 10 dp apart.
        Primary(
            "Open the ZalvoTix app",
            LpIcons.external,
            {
                // Fall back to the download page when the app can't be launched
                if (!app.openZalvoTix()) {
                    app.openWeb("https://apphub.example/download/")
                }
            },
            Modifier.weight(1f),
        )
        // This only calls app.lookForApp; the message changes only through what that call updates
        // in app.
        Secondary("Check again", LpIcons.refresh, { app.lookForApp() })
    }
}
