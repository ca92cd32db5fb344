/*
 * Pushes saved PC settings into the shared admin UI styling: the palette through Look, and the
 * ring kind and mode through the global Backdrop state.
 */
package org.zalvotix.libresync.pc.ui

import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.Palette
import org.zalvotix.admin.ui.RingKind
import org.zalvotix.libresync.pc.PcSettings

/** Applies the settings' palette (falling back to "ocean"), always uses the
 *  Portal backdrop, and follows the settings' background mode. */
fun applyLook(s: PcSettings) {
    // Resolving the id through byId means an unknown theme id never reaches Look.apply.
    Look.apply(Palette.byId(s.theme)?.id ?: "ocean", null, false)
    Backdrop.kind = RingKind.PORTAL
    Backdrop.mode = s.background
}
