/*
 * The admin UI kit's building blocks in plain Compose Material 3: page backdrop and header, cards,
 * pill buttons and button rows, chips, switches, fields, menus, dialogs and status cards. Each
 * takes its colours from Lp.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.update.UpdateWatcher

/**
 * material3's Icon is not imported in this file, so every Icon call here goes through this
 * wrapper. Icons are therefore tinted Lp.ink unless a tint is passed.
 */
@Composable
fun Icon(icon: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Lp.ink) =
    androidx.compose.material3.Icon(icon, contentDescription, modifier, tint)

/** The page background: the palette's colour, with lines when the backdrop mode is "still" or "animated". */
@Composable
fun NebulaBackground(content: @Composable BoxScope.() -> Unit) {
    // The palette colour is painted first, then the lines, and content comes last so it sits above
    // both.
    Box(Modifier.fillMaxSize().background(Lp.background)) {
        val mode = Backdrop.mode
        if (mode == "still" || mode == "animated") {
            // In animated mode the shift runs linearly from 0 to 1 every 20 seconds, then
            // restarts; still mode fixes it at 0. A shift of 1 moves every line by exactly one
            // step, which gives the same picture as 0, so the restart jump does not show.
            val shift = if (mode == "animated") {
                val t by rememberInfiniteTransition().animateFloat(0f, 1f,
                    infiniteRepeatable(tween(20_000, easing = LinearEasing), RepeatMode.Restart))
                t
            } else 0f
            // The lines are the accent colour at 8% alpha, so they stay faint on any palette.
            val line = Lp.cyan.copy(alpha = 0.08f)
            Canvas(Modifier.fillMaxSize()) {
                val step = 48.dp.toPx()
                // Each line runs from (x, 0) to (x + height, height), a 45° diagonal. Starting at
                // -height lets lines that begin left of the canvas still cross its lower-left
                // corner. Example: on an 800×600 px canvas with a 48 px step, x runs from -600 up
                // to 792, which is 30 lines.
                var x = -size.height + shift * step
                while (x < size.width) {
                    drawLine(line, Offset(x, 0f), Offset(x + size.height, size.height), 1.dp.toPx())
                    x += step
                }
            }
        }
        content()
    }
}

/** A page title with an optional way back or icon before it and actions after it. */
@Composable
fun Header(title: String, sub: String?, back: (() -> Unit)?, icon: ImageVector?, action: @Composable RowScope.() -> Unit) {
    // Horizontal padding follows Spacing.pagePadding, with 18 dp above and 8 dp below.
    Row(Modifier.fillMaxWidth().padding(Spacing.pagePadding, 18.dp, Spacing.pagePadding, 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A back action takes precedence: when both back and icon are given, only the back arrow
        // is shown.
        if (back != null) {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Spacer(Modifier.width(6.dp))
        } else if (icon != null) {
            IconBadge(icon, Lp.cyan, 36.dp)
            Spacer(Modifier.width(12.dp))
        }
        // The title column takes all remaining width, which pushes the action row to the far end.
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (sub != null) Text(sub, color = Lp.muted, fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = action)
    }
}

/** A rounded card; a highlighted card gets a border in the accent colour. */
@Composable
fun LpCard(modifier: Modifier = Modifier, highlighted: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is added after the caller's modifier, so every card spans its parent's width.
    Card(modifier.fillMaxWidth(), RoundedCornerShape(16.dp), CardDefaults.cardColors(containerColor = Lp.card),
        border = if (highlighted) BorderStroke(1.dp, Lp.cyan.copy(alpha = 0.6f)) else null) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** An icon on a round tinted disc of the given size. */
@Composable
fun IconBadge(icon: ImageVector, tint: Color, size: Dp) {
    // The disc is the tint at 16% alpha, and the icon is half the disc's size; for example, a 36
    // dp badge holds an 18 dp icon.
    Box(Modifier.size(size).background(tint.copy(alpha = 0.16f), CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size * 0.5f), tint = tint)
    }
}

/**
 * A fully rounded button, since RoundedCornerShape(50) is 50 percent of the height. style picks
 * its colours; when disabled, it uses faint text on a translucent faint fill.
 */
@Composable
fun PillButton(
    text: String, icon: ImageVector?, onClick: () -> Unit, modifier: Modifier = Modifier,
    style: PillStyle = PillStyle.PRIMARY, enabled: Boolean = true, compact: Boolean = false,
    trailing: Boolean = false, fullWidth: Boolean = false,
) {
    // This when covers every PillStyle and is used as a value, so adding a style requires a branch
    // here. PRIMARY and FILLED paint the same.
    val (box, ink) = when (style) {
        PillStyle.PRIMARY, PillStyle.FILLED -> Lp.cyan to Lp.background
        PillStyle.POSITIVE -> Lp.green to Lp.background
        PillStyle.DANGER -> Lp.red to Lp.background
        // TONAL is a translucent accent with ink text. OUTLINED is transparent and gets its faint
        // border below.
        PillStyle.TONAL -> Lp.cyan.copy(alpha = 0.16f) to Lp.ink
        PillStyle.OUTLINED -> Color.Transparent to Lp.ink
    }
    // fullWidth keeps the whole label: the button asks for its content's full width, not the row's.
    Button(onClick, if (fullWidth) modifier.width(IntrinsicSize.Max) else modifier, enabled, RoundedCornerShape(50),
        ButtonDefaults.buttonColors(box, ink, Lp.faint.copy(alpha = 0.2f), Lp.faint),
        border = if (style == PillStyle.OUTLINED) BorderStroke(1.dp, Lp.faint) else null,
        contentPadding = if (compact) PaddingValues(12.dp, 4.dp) else ButtonDefaults.ContentPadding) {
        // The icon takes the text's colour and goes before the label unless trailing is set.
        if (icon != null && !trailing) { Icon(icon, null, Modifier.size(16.dp), tint = ink); Spacer(Modifier.width(6.dp)) }
        // Labels never wrap. compact shrinks the text to 12 sp and the padding to 12 by 4 dp.
        Text(text, fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (icon != null && trailing) { Spacer(Modifier.width(6.dp)); Icon(icon, null, Modifier.size(16.dp), tint = ink) }
    }
}

/** One button of a [ButtonRow]; [busy] greys it out and swaps its text while work runs. */
data class Btn(
    val text: String, val icon: ImageVector?, val style: PillStyle = PillStyle.PRIMARY,
    val enabled: Boolean = true, val onClick: () -> Unit,
) {
    /**
     * When working is true, this returns a disabled copy with the new label; otherwise the same
     * Btn unchanged. For example, a Save button with busy(true, "Saving…") shows "Saving…" and
     * ignores taps.
     */
    fun busy(working: Boolean, text: String): Btn = if (working) copy(text = text, enabled = false) else this
}

/**
 * Each Btn becomes a PillButton. compact, trailing and fullWidth always stay at their defaults
 * here.
 */
@Composable
fun ButtonRow(buttons: List<Btn>, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        for (b in buttons) PillButton(b.text, b.icon, b.onClick, style = b.style, enabled = b.enabled)
    }
}

/**
 * A selected chip is filled with the accent and uses the background colour for its label. The
 * leading icon switches tint the same way, so it always matches the label.
 */
@Composable
fun ChoiceChip(text: String, icon: ImageVector?, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(selected, onClick, { Text(text) }, modifier,
        leadingIcon = icon?.let { { Icon(it, null, Modifier.size(16.dp), tint = if (selected) Lp.background else Lp.ink) } },
        colors = FilterChipDefaults.filterChipColors(labelColor = Lp.ink, selectedContainerColor = Lp.cyan,
            selectedLabelColor = Lp.background))
}

/** A small chip with an icon and a label in one tint. */
@Composable
fun MetaChip(text: String, icon: ImageVector?, tint: Color) {
    // background comes before padding in the chain, so the tint also fills the padded area around
    // the icon and text.
    Row(Modifier.background(tint.copy(alpha = 0.12f), RoundedCornerShape(8.dp)).padding(8.dp, 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) { Icon(icon, null, Modifier.size(12.dp), tint = tint); Spacer(Modifier.width(5.dp)) }
        Text(text, color = tint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A one-line note with a leading icon, in one tint. */
@Composable
fun NoteLine(text: String, tint: Color = Lp.amber, icon: ImageVector? = LpIcons.warn) {
    // By default this is an amber line with the warning icon; passing a null icon leaves only the
    // text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) { Icon(icon, null, Modifier.size(14.dp), tint = tint); Spacer(Modifier.width(6.dp)) }
        Text(text, color = tint, fontSize = 13.sp)
    }
}

/** A switch; [contentDescription] or else [label] names it for screen readers. */
@Composable
fun LpSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, contentDescription: String? = null, label: String? = null) {
    // contentDescription wins over label. label is never drawn and only names the switch. With
    // neither, no semantics are added.
    val name = contentDescription ?: label
    Switch(checked, onCheckedChange, if (name == null) Modifier else Modifier.semantics { this.contentDescription = name },
        colors = SwitchDefaults.colors(checkedTrackColor = Lp.cyan, uncheckedTrackColor = Lp.card))
}

/**
 * A single-line field that always spans the full width. The placeholder slot is filled only when
 * placeholder is given.
 */
@Composable
fun LpField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String? = null) {
    OutlinedTextField(value, onValueChange, modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } })
}

/**
 * Only the menu's container colour is set, to the card colour; everything else is DropdownMenu's
 * own default.
 */
@Composable
fun LpDropdownMenu(expanded: Boolean, onDismissRequest: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    DropdownMenu(expanded, onDismissRequest, containerColor = Lp.card, content = content)

/** A round clickable spot for an icon. */
@Composable
fun TouchIconButton(onClick: () -> Unit, content: @Composable () -> Unit) = IconButton(onClick, content = content)

/** A dialog with a title, an optional icon, a message and one confirm button; [dismissible] adds a Cancel button. */
@Composable
fun LpDialog(
    title: String, onDismiss: () -> Unit, confirm: @Composable () -> Unit, dismissible: Boolean = true,
    icon: ImageVector? = null, message: @Composable () -> Unit,
) = AlertDialog(
    onDismiss, confirm,
    dismissButton = if (dismissible) { { PillButton("Cancel", null, onDismiss, style = PillStyle.OUTLINED) } } else null,
    icon = icon?.let { { Icon(it, null, tint = Lp.cyan) } },
    title = { Text(title, color = Lp.ink) }, text = message, containerColor = Lp.card,
)

/** A card with a toned icon, a title and a line, then the caller's content. */
@Composable
fun StatusCard(tone: Tone, title: String, line: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    // GOOD maps to green, WARN to amber and PLAIN to muted. This one tint colours both the badge
    // disc and its icon.
    val tint = when (tone) { Tone.GOOD -> Lp.green; Tone.WARN -> Lp.amber; Tone.PLAIN -> Lp.muted }
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, tint, 36.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, color = Lp.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(line, color = Lp.muted, fontSize = 13.sp)
            }
        }
        // A 10 dp gap separates the header row from the caller's content, which stacks below
        // inside the same card.
        Spacer(Modifier.size(10.dp))
        content()
    }
}

/** The strip that offers a new version, with the watcher's action. */
@Composable
fun UpdateBanner(w: UpdateWatcher) {
    // With no offer the banner draws nothing and takes no space.
    val offer = w.offer ?: return
    Row(Modifier.fillMaxWidth().background(Lp.amber.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
        .padding(12.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(LpIcons.download, null, Modifier.size(18.dp), tint = Lp.amber)
        Spacer(Modifier.width(10.dp))
        // The message takes the remaining width, so the button sits at the right end.
        Text("Version ${offer.version} is ready", Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp)
        // The scope belongs to this banner's place in the composition, so work launched on it is
        // cancelled when the banner leaves.
        val scope = rememberCoroutineScope()
        // While w.working is true, the button reads "Updating…" and is disabled, so a second tap
        // cannot start another update.
        PillButton(if (w.working) "Updating…" else w.action, null, { w.update(scope, offer) },
            style = PillStyle.POSITIVE, enabled = !w.working, compact = true)
    }
}
