package org.zalvotix.libresync.pc.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** What a pill shows: an icon, its tint and a text. */
internal data class PillLook(val icon: ImageVector, val tint: Color, val text: String)
