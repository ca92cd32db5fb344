/*
 * Shared building blocks for desktop screens: two button styles, a bordered chip, a text line, a
 * muted note, and a page frame. Every label goes through Line, usually after an optional Glyph and
 * a Gap, so text sizing and ellipsis behaviour are set in one place. The buttons and Frame's back
 * control are built on PcScaffold and differ only in colours, padding and text weight. Frame
 * stacks an optional header, the caller's content and an optional bottom slot in one centred
 * scrolling column.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Filled button: the container takes the Primary colour and the icon and label take OnPrimary.
 * heightIn sets a 44dp floor while still letting taller content grow the button.
 */
@Composable
fun Primary(
    text: String, icon: ImageVector? = null, onClick: () -> Unit,
    modifier: Modifier = Modifier, enabled: Boolean = true,
) = PcScaffold(
    modifier = modifier.heightIn(min = 44.dp),
    onClick = onClick, enabled = enabled, shape = RoundedCornerShape(8.dp),
    colors = ScaffoldDefaults.buttonColors(containerColor = Primary),
    contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
) {
    // The icon and its 8dp gap are drawn only when an icon is given, so a text-only button has no
    // leading space.
    if (icon != null) { Glyph(icon, contentDescription = null, tint = OnPrimary, size = 16.dp); Gap(8.dp) }
    Line(text = text, color = OnPrimary, size = 14, weight = FontWeight.Bold)
}

/** @param danger tints the content with the danger colour. */
@Composable
fun Secondary(
    text: String, icon: ImageVector? = null, onClick: () -> Unit,
    modifier: Modifier = Modifier, enabled: Boolean = true, danger: Boolean = false,
) = PcScaffold(
    modifier = modifier.heightIn(min = 44.dp),
    onClick = onClick, enabled = enabled, shape = RoundedCornerShape(8.dp),
    colors = ScaffoldDefaults.buttonColors(containerColor = Surface, borderColor = Hairline),
    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 11.dp),
) {
    // danger changes only the icon and label colour; the Surface container and Hairline border
    // stay the same.
    val ink = if (danger) Danger else OnSurface
    if (icon != null) { Glyph(icon, contentDescription = null, tint = ink, size = 15.dp); Gap(8.dp) }
    Line(text = text, color = ink, size = 14, weight = FontWeight.SemiBold)
}

/**
 * Chip has no click handler. tint colours both the icon and the label, while the background and
 * border are fixed.
 */
@Composable
fun Chip(text: String, tint: Color = Primary, icon: ImageVector? = null) = Surface(
    color = Surface, shape = RoundedCornerShape(7.dp),
    border = BorderStroke(1.dp, Hairline),
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Glyph(icon, null, tint, size = 12.dp); Gap(6.dp) }
        Line(text, tint, size = 12, weight = FontWeight.SemiBold)
    }
}

/**
 * Line height is always the font size plus 5, so size 14 gives 19sp. maxLines defaults to
 * Int.MAX_VALUE, so the Ellipsis overflow only applies when a caller sets a limit.
 */
@Composable
fun Line(
    text: String, color: Color, size: Int = 14,
    weight: FontWeight = FontWeight.Normal, maxLines: Int = Int.MAX_VALUE,
) = androidx.compose.material3.Text(
    text = text, color = color, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    fontSize = size.sp, lineHeight = (size + 5).sp, fontWeight = weight,
)

/** A small line, muted by default, with an optional icon — captions, paths, numbers. */
@Composable
fun Note(text: String, tint: Color = Muted, icon: ImageVector? = null) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon size and gap match Chip's, with the same 12 text size but no bold weight.
        if (icon != null) { Glyph(icon, null, tint, size = 12.dp); Gap(6.dp) }
        Line(text, tint, size = 12)
    }

@Composable
fun Frame(
    title: String? = null,
    back: (() -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    bottom: @Composable (ColumnScope.() -> Unit)? = null,
    sub: String? = null,
    width: Dp = 640.dp,
    content: @Composable ColumnScope.() -> Unit,
) = Box(Modifier.fillMaxSize().background(Background)) {
    // The column is capped at width and centred at the top, so wide windows keep a 640dp column by
    // default. Padding is applied after verticalScroll, so the margins scroll with the content.
    Column(
        Modifier
            .align(Alignment.TopCenter)
            .widthIn(max = width)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 20.dp),
    ) {
        // The title row, shown when there is a title, a way back or an action.
        if (title != null || back != null || action != null) {
            // The weighted Spacer pushes action to the right edge whether or not a back button is
            // present.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                if (back != null) {
                    PcScaffold(
                        onClick = back,
                        shape = RoundedCornerShape(8.dp),
                        colors = ScaffoldDefaults.buttonColors(containerColor = Subtle),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
                    ) {
                        Glyph(Icons.Rounded.ArrowBack, "Back", OnSurface, size = 16.dp)
                        Gap(6.dp); Line("Back", OnSurface, size = 13, weight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.weight(1f))
                // action runs with this Row as its receiver, so it can use RowScope modifiers.
                action?.invoke(this)
            }
            if (title != null) {
                Gap(14.dp)
                // A frame wider than 640dp gets a 24sp title, so the default width of 640dp gives
                // 20sp.
                Line(title, OnBackground, size = if (width > 640.dp) 24 else 20, weight = FontWeight.Bold)
            }
            // sub is shown only inside this header block, which needs a title, back or action; a
            // sub given alone is not drawn.
            if (sub != null) { Gap(3.dp); Note(sub) }
            // The 16dp gap is added only when header text was drawn; a header with just back or
            // action adds 0dp.
            Gap(if (title != null || sub != null) 16.dp else 0.dp)
        }
        content()
        // bottom sits inside the same scrolling column after the content, so it scrolls with the
        // page rather than staying pinned.
        bottom?.invoke(this)
    }
}
