/*
 * Builds the desktop settings screen in Compose. It has a tray and alert card, a theme and
 * background card, and a hidden advanced card with check interval, parallel files and the log
 * location. Every control reads its current value from app.cfg.settings and sends a change through
 * app.settings as a copy of that object. Toggle and Choice are the shared row layouts, and Choice
 * keeps its own open-menu flag. The theme and background choices also call applyLook afterwards,
 * so the look is reapplied from app.cfg.settings.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpDropdownMenu
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.Palette
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libresync.core.CheckEvery
import org.zalvotix.libresync.core.FilesAtOnce
import org.zalvotix.libresync.pc.LIBRESYNC_PC_VERSION

@Composable
fun Settings(app: PcApp) {
    // Whether the advanced section is shown lives only in composition state. It starts hidden
    // whenever this screen is composed anew and is never written to settings.
    var advanced by remember { mutableStateOf(false) }
    // Back only sets app.screen to Home; nothing happens on leaving, because each control calls
    // app.settings as soon as it changes.
    Frame("Settings", back = { app.screen = PcApp.Screen.Home }) {
        val s = app.cfg.settings

        // — updates —
        UpdateSettingsCard()

        // — behaviour, in plain words —
        LpCard {
            // Each toggle copies the settings with one field changed, so the other settings keep
            // their values.
            Toggle(
                "Start quietly in the tray",
                "Open to the small icon, not a window.",
                s.autostart,
            ) { v -> app.settings { it.copy(autostart = v) } }
            Toggle(
                "Show a message when files go missing",
                "If a destination disappears before the send is safe.",
                s.notify,
            ) { v -> app.settings { it.copy(notify = v) } }
        }

        AppearanceCard(app)

        // Clipping before clickable keeps the click area inside the rounded corners. Each tap
        // flips the label between "Advanced" and "Hide advanced".
        Text(
            if (advanced) "Hide advanced" else "Advanced",
            Modifier.clip(RoundedCornerShape(8.dp)).clickable { advanced = !advanced }.padding(6.dp)
                .testTag("settings-advanced"),
            color = Lp.cyan,
            fontSize = 13.sp,
        )

        if (advanced) Advanced(app)

        Line("LibreSync $LIBRESYNC_PC_VERSION for Linux · a preview", Lp.faint, 12)
    }
}

@Composable
private fun AppearanceCard(app: PcApp) {
    val s = app.cfg.settings
    LpCard {
        // An unknown theme id falls back to the default palette.
        val id = Palette.byId(s.theme)?.id ?: "ocean"
        // app.settings runs before applyLook reads app.cfg.settings, so applyLook sees the theme
        // just picked.
        Choice(
            "Theme",
            null,
            id,
            Palette.presets.map { it.id to it.name },
            "theme",
        ) { id -> app.settings { it.copy(theme = id) }; applyLook(app.cfg.settings) }

        // Only "still" and "animated" pass through. Any other stored value, such as "grid", is
        // shown as "none", labelled "Calm", and stays stored until the user picks again.
        val bg = when (s.background) { "still", "animated" -> s.background; else -> "none" }
        Choice(
            "Background",
            null,
            bg,
            listOf("none" to "Calm", "still" to "Lines, still", "animated" to "Lines, moving"),
            "bg",
        ) { id -> app.settings { it.copy(background = id) }; applyLook(app.cfg.settings) }
    }
}

@Composable
private fun Advanced(app: PcApp) {
    val s = app.cfg.settings
    LpCard {
        // How often we look if nothing happens.
        Choice(
            "Check every",
            "How often it looks for new files.",
            s.checkEvery,
            choices = listOf<Pair<String?, String>>(null to "Every 3 min") +
                CheckEvery.values().map { it.name to it.label },
            tag = "check-every",
        ) { n -> app.settings { it.copy(checkEvery = n) } }

        // Values are the numbers in FilesAtOnce.CHOICES with their decimal text as labels. A
        // stored count outside that list still shows, as its own number.
        Choice(
            "Files at once",
            "More helps on a slow line.",
            s.parallel,
            FilesAtOnce.CHOICES.map { it to it.toString() },
            "at-once",
        ) { n -> app.settings { it.copy(parallel = n) } }

        Line(
            "Copying files in by hand? Pause, copy with the same names, then resume.",
            size = 12,
            maxLines = 2,
        )
    }

    // The record of what happened.
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Line("Log", Lp.ink, 14, FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The button and the selectable path below both use app.paths.state.path, so the user
            // can either open the folder or copy its path.
            Secondary("Open folder", LpIcons.folder, { app.openFolder(app.paths.state.path) })
        }
        Spacer(Modifier.height(8.dp))
        SelectionContainer {
            Line(app.paths.state.path, size = 12)
        }
    }
}

/** A row with words on the left and a switch on the right, read as one sentence. */
@Composable
private fun Toggle(title: String, line: String, on: Boolean, set: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all spare width, pushing the switch to the right edge.
        // The title also serves as the switch's content description.
        Column(Modifier.weight(1f)) { Line(title, Lp.ink, 14, FontWeight.Medium); Line(line, size = 12) }
        LpSwitch(on, set, contentDescription = title)
    }
}

/*
 * A choice shown as its current value. A button opens a menu of the plain options.
 */

@Composable
private fun <T> Choice(
    title: String,
    line: String?,
    value: T,
    choices: List<Pair<T, String>>,
    tag: String,
    set: (T) -> Unit,
) {
    // Each Choice remembers its own open flag, so opening one menu leaves the others closed.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Line(title, Lp.ink, 14, FontWeight.Medium)
            line?.let { Line(it, size = 12) }
        }
        Box {
            // Falls back to value.toString() when no pair matches; for example, a parallel value
            // of 7 missing from the list shows "7".
            val shown = choices.firstOrNull { it.first == value }?.second ?: value.toString()
            PillButton(
                shown,
                LpIcons.chevronDown,
                { open = true },
                Modifier.testTag(tag),
                PillStyle.TONAL,
                trailing = true,
            )
            LpDropdownMenu(open, onDismissRequest = { open = false }) {
                // Each item's test tag joins the row tag and the id: tag "theme" with id "ocean"
                // gives "theme-ocean". The click closes the menu before set receives that id.
                choices.forEach { (id, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { open = false; set(id) },
                        modifier = Modifier.testTag("$tag-$id"),
                    )
                }
            }
        }
    }
}
