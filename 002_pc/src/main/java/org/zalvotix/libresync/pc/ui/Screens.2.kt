/*
 * Builds a shared page scaffold in Compose. The caller passes a title and content lambdas, and
 * Frame places them in a centred column capped at `width`. Layout runs from the background wrapper
 * to the header, then a weighted scrolling area, then an optional footer. The only state is the
 * remembered scroll position.
 */
package org.zalvotix.libresync.pc.ui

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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.Spacing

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
