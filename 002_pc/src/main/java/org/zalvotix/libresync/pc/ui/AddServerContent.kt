/*
 * Renders the add-server card into a caller's column: a header row, an address field and a
 * Continue button. The address lives in a MutableState the caller owns. Each keystroke writes back
 * to that state, and the recomposition that follows re-checks whether Continue is enabled.
 * Pressing Continue passes the current text, as typed, to addCloudAddress.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons

/** Content of the add-server card: a badge and title naming the server
    type, a text field for the cloud address and a Continue button that
    hands the address to the app. [product] names a recognised server
    type; null reads as a generic Nextcloud or ownCloud. */
class AddServerContent(
    private val app: PcApp,
    private val ready: Boolean,
    private val product: String?,
    private val address: MutableState<String>,
) {
    /**
     * As an operator invoke, a holder can call an instance like a function, for example
     * content(this) inside a Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A recognised product names itself, anything else reads as a
        // generic cloud.
        val title = if (product != null) "Another $product" else "A Nextcloud or ownCloud"
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.cloud, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the width left after the 40 dp badge and 12 dp gap,
            // so a long title stays beside the badge.
            Column(Modifier.weight(1f)) {
                Line(title, Lp.ink, 15, FontWeight.SemiBold)
                Line("Your own files from it, synced as another source.", maxLines = 2)
            }
        }
        Spacer(Modifier.height(10.dp))
        // The field shows address.value and writes every edit back to it, so the caller's state is
        // the only copy of the text.
        LpField(
            "Your server",
            address.value,
            { address.value = it },
            Modifier.testTag("cloud-address"),
            placeholder = "cloud.example.org",
        )
        Spacer(Modifier.height(10.dp))
        // Continue stays disabled until the app is ready and an address is typed.
        Primary("Continue", LpIcons.arrowRight,
            { app.addCloudAddress(address.value) },
            Modifier.fillMaxWidth().testTag("cloud-continue"),
            enabled = ready && address.value.isNotBlank())
    }
}
