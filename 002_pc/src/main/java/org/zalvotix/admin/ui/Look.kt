/*
 * The admin UI kit's look: palettes, the colours the screens read through Lp, the icons, the
 * spacing and the backdrop settings. Look.apply picks the palette; Lp reads it as Compose state,
 * so a new palette redraws the window.
 */
package org.zalvotix.admin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** One colour set: background, card, text and the signal colours. */
data class Palette(
    val id: String, val name: String,
    val background: Color, val card: Color, val ink: Color, val muted: Color, val faint: Color,
    val cyan: Color, val amber: Color, val green: Color, val red: Color,
) {
    companion object {
        val presets = listOf(
            Palette("ocean", "Ocean", Color(0xFF0B1220), Color(0xFF16213A), Color(0xFFE8EEF8),
                Color(0xFFA3B1C8), Color(0xFF6B7A93), Color(0xFF22D3EE), Color(0xFFF59E0B),
                Color(0xFF22C55E), Color(0xFFF87171)),
            Palette("forest", "Forest", Color(0xFF0C1A14), Color(0xFF15291F), Color(0xFFE6F2EA),
                Color(0xFF9DB8A8), Color(0xFF66806F), Color(0xFF2DD4BF), Color(0xFFFBBF24),
                Color(0xFF4ADE80), Color(0xFFF87171)),
            Palette("paper", "Paper", Color(0xFFF4F5F7), Color(0xFFFFFFFF), Color(0xFF111827),
                Color(0xFF4B5563), Color(0xFF9CA3AF), Color(0xFF0E7490), Color(0xFFB45309),
                Color(0xFF15803D), Color(0xFFB91C1C)),
        )

        fun byId(id: String?): Palette? = presets.firstOrNull { it.id == id }
    }
}

/** The palette in use. */
object Look {
    var palette by mutableStateOf(Palette.presets[0])
        private set

    /** Uses the palette [id], or the light one when [light] is set, with [accent] in place of its cyan when given. */
    fun apply(id: String, accent: Color?, light: Boolean) {
        val p = Palette.byId(if (light) "paper" else id) ?: Palette.presets[0]
        palette = if (accent == null) p else p.copy(cyan = accent)
    }
}

/** The current palette's colours. */
object Lp {
    val background get() = Look.palette.background
    val card get() = Look.palette.card
    val ink get() = Look.palette.ink
    val muted get() = Look.palette.muted
    val faint get() = Look.palette.faint
    val cyan get() = Look.palette.cyan
    val amber get() = Look.palette.amber
    val green get() = Look.palette.green
    val ok get() = Look.palette.green
    val red get() = Look.palette.red
}

/** The kind of rings the backdrop draws. */
enum class RingKind { PORTAL }

/** The backdrop behind every page: its ring kind and its mode, "none", "still" or "animated". */
object Backdrop {
    var kind by mutableStateOf(RingKind.PORTAL)
    var mode by mutableStateOf("none")
}

/** A status card's tone. */
enum class Tone { GOOD, WARN, PLAIN }

/** How a pill button is painted. */
enum class PillStyle { PRIMARY, FILLED, POSITIVE, TONAL, OUTLINED, DANGER }

object Spacing {
    val pagePadding = 24.dp
    val cardGap = 14.dp
}

/** The kit's icons, from the Material core set. */
object LpIcons {
    val arrowRight = Icons.AutoMirrored.Filled.ArrowForward
    val bothWays = Icons.Filled.Share
    val check = Icons.Filled.Check
    val checkCircle = Icons.Filled.CheckCircle
    val chevronDown = Icons.Filled.KeyboardArrowDown
    val clock = Icons.Filled.DateRange
    val cloud = Icons.Filled.Place
    val download = Icons.Filled.KeyboardArrowDown
    val external = Icons.AutoMirrored.Filled.ExitToApp
    val folder = Icons.AutoMirrored.Filled.List
    val gear = Icons.Filled.Settings
    val grip = Icons.Filled.Menu
    val infoCircle = Icons.Filled.Info
    val key = Icons.Filled.Lock
    val moreH = Icons.Filled.MoreVert
    val music = Icons.Filled.PlayArrow
    val pause = Icons.Filled.Clear
    val photos = Icons.Filled.Face
    val plus = Icons.Filled.Add
    val refresh = Icons.Filled.Refresh
    val server = Icons.Filled.Home
    val signIn = Icons.Filled.AccountCircle
    val signOut = Icons.AutoMirrored.Filled.ExitToApp
    val sliders = Icons.Filled.Build
    val update = Icons.Filled.KeyboardArrowUp
    val video = Icons.Filled.Star
    val warn = Icons.Filled.Warning
    val wifi = Icons.Filled.Notifications
}
