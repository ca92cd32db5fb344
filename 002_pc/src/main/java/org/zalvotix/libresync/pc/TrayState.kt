/*
 * Picks a tray status (mark, message and, while files are transferring, a progress line) from
 * pause, source and pair state, and paints a status badge onto a copy of a square icon. trayState
 * walks its cases in a fixed priority and returns at the first match. markedIcon copies the
 * pixels, grayed for OFF, then clears a halo, fills a colored disc and draws a white glyph in that
 * order. It takes the same TrayMark values that trayState puts in its results.
 */
package org.zalvotix.libresync.pc

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import org.zalvotix.libresync.core.Progress
import org.zalvotix.libresync.core.SyncProblems

/** The badge on the tray icon. */
enum class TrayMark { GOOD, BUSY, PROBLEM, OFF }

/** The tray's mark and status words, and a progress line while files move; [tip] joins the two. */
data class TrayState(val mark: TrayMark, val words: String, val progress: String = "") {
    val tip: String get() = if (progress.isEmpty()) words else "$words\n$progress"
}

/** One line of the tray menu. */
sealed class TrayEntry {
    data class Item(val text: String, val enabled: Boolean = true, val onClick: () -> Unit = {}) : TrayEntry()
    object Separator : TrayEntry()
}

/**
 * What the tray should show, derived from live state. Only the enabled pairs count.
 * Checked in order: no sources, paused, files in flight, signed-out sources, removed
 * sources, unreachable servers, busy, failed pairs, conflicts, never synced; otherwise
 * everything is up to date.
 */
fun trayState(
    paused: Boolean,
    sources: List<PcSource>,
    reach: Map<String, SourceStatus>,
    pairs: Map<String, PairStatus>,
    enabled: Set<String>,
    busy: Boolean,
): TrayState {
    // Pairs whose key is not in enabled are dropped; ids in enabled with no pair add nothing.
    val ps = pairs.filterKeys(enabled::contains).values
    val running = ps.filter { it.running }
    // Clamping stops an over-counted pair from cancelling others: 10 total/4 done plus 3 total/5
    // done gives 6 + 0 = 6 files.
    val filesLeft = running.sumOf { (it.filesTotal - it.filesDone).coerceAtLeast(0) }

    val signingIn = sources.filter { it.link == PcSource.DISCONNECTED }
    val removed = sources.filter { it.link == PcSource.REMOVED }
    val unreachable = sources.filter {
        // A connected source with no entry in reach is not treated as unreachable.
        it.link == PcSource.CONNECTED && reach[it.id]?.reach == SourceStatus.Reach.UNREACHABLE
    }
    // Only idle pairs count here, so an error on a pair that is still running is ignored.
    val failedPairs = ps.count { !it.running && it.error != null }
    val conflicts = ps.sumOf { it.conflicts }

    return when {
        sources.isEmpty() -> TrayState(TrayMark.OFF, "Not signed in")
        paused -> TrayState(TrayMark.OFF, "Paused")
        // Files in flight outrank every problem below, so signed-out or unreachable sources only
        // show once transfers finish.
        filesLeft > 0 -> TrayState(
            TrayMark.BUSY,
            "Syncing $filesLeft ${if (filesLeft == 1) "file" else "files"}",
            Progress.line(
                0, running.sumOf { it.bytesTotal - it.bytesDone },
                running.sumOf { it.bytesPerSec }),
        )
        signingIn.isNotEmpty() -> TrayState(TrayMark.PROBLEM, "Sign in again to keep syncing")
        removed.isNotEmpty() -> TrayState(
            TrayMark.PROBLEM, "No longer on ${describeServers(removed)}")
        unreachable.isNotEmpty() -> TrayState(
            TrayMark.PROBLEM, "Can't reach ${describeServers(unreachable)}")
        // A busy flag with no running pair falls through to the later cases.
        busy && running.isNotEmpty() -> TrayState(TrayMark.BUSY, "Syncing")
        failedPairs > 0 -> TrayState(
            TrayMark.PROBLEM,
            run {
                // Failed files across the idle pairs; falls back to a folder count.
                val files = ps.filter { !it.running }
                    .sumOf { SyncProblems.count(it.error) }
                // The threshold is above one file, so a single failed file shows the folder
                // wording: one file across two failed pairs gives "2 folders need a look".
                if (files > 1) "$files files didn't sync"
                else if (failedPairs == 1) "1 folder needs a look"
                else "$failedPairs folders need a look"
            })
        conflicts > 0 -> TrayState(
            TrayMark.PROBLEM,
            "$conflicts ${if (conflicts == 1) "conflict copy" else "conflict copies"} kept",
        )
        // The isNotEmpty guard is needed because all() on an empty list is true; with no enabled
        // pairs this shows "Up to date".
        ps.isNotEmpty() && ps.all { it.lastSyncMs == 0L } ->
            TrayState(TrayMark.OFF, "Not synced yet")
        else -> TrayState(TrayMark.GOOD, "Up to date")
    }
}

// The server name for a single source, otherwise how many servers there are.
private fun describeServers(list: List<PcSource>): String =
    if (list.size == 1) list[0].serverName else "${list.size} servers"

/**
 * Copies the icon, graying it out for OFF, and paints the matching status badge
 * bottom-right: green (up to date) / blue (syncing, a ring of arrows where room allows,
 * otherwise a dot) / amber (needs attention, a "!") / gray (off).
 */
fun markedIcon(icon: BufferedImage, mark: TrayMark): BufferedImage {
    // The width sets both dimensions, so the icon is expected to be square.
    val size = icon.width
    val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until size) for (x in 0 until size) {
        val px = icon.getRGB(x, y)
        // Gray uses 30/59/11 percent channel weights: RGB (200,100,50) gives (6000+5900+550)/100 =
        // 124.
        val v = if (mark == TrayMark.OFF) ((px shr 16 and 0xFF) * 30 + (px shr 8 and 0xFF) * 59 + (px and 0xFF) * 11) / 100 else null
        // The alpha byte is kept, so transparent pixels stay transparent after graying.
        out.setRGB(x, y, v?.let { (px and 0xFF000000.toInt()) or (it shl 16) or (it shl 8) or it } ?: px)
    }
    // The badge is 30% of the icon, rounded: size 16 gives 4.8 → 5, placed at 11 so it touches the
    // bottom-right corner.
    val d = Math.round(size * 0.30).toDouble()
    val x = size - d
    // At size 16 the halo margin is max(1, 0.67) = 1 pixel.
    val cut = maxOf(1.0, size / 24.0)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
    // Clear erases a ring slightly wider than the badge so the disc stands apart from the icon;
    // SrcOver must be restored before painting.
    g.composite = AlphaComposite.Clear
    g.fill(Ellipse2D.Double(x - cut, x - cut, d + 2 * cut, d + 2 * cut))
    g.composite = AlphaComposite.SrcOver
    g.color = when (mark) {
        TrayMark.GOOD -> Color(0x1D, 0xB9, 0x54)
        TrayMark.BUSY -> Color(0x1E, 0x6F, 0xF0)
        TrayMark.PROBLEM -> Color(0xF5, 0x7C, 0x00)
        TrayMark.OFF -> Color(0x8C, 0x93, 0xA3)
    }
    g.fill(Ellipse2D.Double(x, x, d, d))
    g.color = Color.WHITE
    // The badge sits on the diagonal, so cx serves as both the x and y center.
    val cx = x + d / 2
    when {
        mark == TrayMark.PROBLEM -> {
            val barW = maxOf(1.5, d * 0.17)
            g.fill(Rectangle2D.Double(cx - barW / 2, x + d * 0.18, barW, d * 0.40))
            g.fill(Rectangle2D.Double(
                cx - barW / 2, x + d * 0.68, barW, maxOf(1.5, d * 0.16)))
        }
        // Size 16 gives d = 5 and a plain dot; size 32 gives d = 10 and the arrows.
        mark == TrayMark.BUSY && d < 9 -> {
            val hole = d * 0.36
            g.fill(Ellipse2D.Double(cx - hole / 2, cx - hole / 2, hole, hole))
        }
        mark == TrayMark.BUSY -> {
            // One open ring of two arcs with arrowheads.
            val r = d * 0.27
            g.stroke = BasicStroke(
                maxOf(1.2, d * 0.13).toFloat(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)
            // Two 120° arcs starting at 20° and 200° leave two 60° gaps.
            for (start in listOf(20.0, 200.0)) {
                g.draw(Arc2D.Double(
                    cx - r, cx - r, 2 * r, 2 * r, start, 120.0,
                    Arc2D.OPEN))
                val a = Math.toRadians(start)
                val tipX = cx + r * Math.cos(a)
                val tipY = cx - r * Math.sin(a)   // y-down, so negate for math angle
                val head = d * 0.17
                val dx = Math.sin(a)              // tangent unit vector (travel direction)
                val dy = Math.cos(a)
                val nx = Math.cos(a); val ny = -Math.sin(a) // normal
                val tri = Path2D.Double()
                // The tip sits 1.1 heads ahead along the tangent; the base spans the normal at the
                // arc's start point.
                tri.moveTo(tipX + dx * head * 1.1, tipY + dy * head * 1.1)
                tri.lineTo(tipX + nx * head, tipY + ny * head)
                tri.lineTo(tipX - nx * head, tipY - ny * head)
                tri.closePath()
                g.fill(tri)
            }
        }
    }
    g.dispose()
    return out
}
