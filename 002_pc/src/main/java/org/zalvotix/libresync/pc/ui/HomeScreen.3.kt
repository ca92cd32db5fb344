/*
 * Renders the drag handle beside each group in the grid, with two ways to drive the same Reorder:
 * a menu opened by a click that requests one-step moves, and a drag gesture that reports its
 * start, vertical deltas and end. Only the menu's open or closed state is held here, while the
 * move limits come from the Reorder passed in.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Icon
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDropdownMenu
import org.zalvotix.admin.ui.LpIcons

/**
 * Drag handle for reordering the groups grid.
 *
 * A click opens an Up/Down menu; a drag ([detectDragGestures] only starts past touch-slop) calls
 * [Reorder.start], feeds the vertical pointer delta to [Reorder.drag], and calls [Reorder.end] when
 * the drag ends or is cancelled. The latest [Reorder] is read through [rememberUpdatedState] so the
 * pointer handler doesn't restart on recomposition.
 */
@Composable
private fun Grip(id: String, name: String, r: Reorder) {
    // Each grip remembers its own flag, so opening one grip's menu leaves the others closed;
    // dismissing the menu or choosing either item clears it.
    var menu by remember { mutableStateOf(false) }
    val cur = rememberUpdatedState(r)
    Box(
        Modifier.width(30.dp).height(40.dp).clip(RoundedCornerShape(10.dp))
            .testTag("grip-$id")
            .clickable { menu = true }
            .pointerInput(Unit) {
                // The pointerInput key is Unit, so this gesture coroutine lasts as long as the
                // grip and reaches the current Reorder only through cur. Each change is consumed
                // so other pointer handlers see the movement as taken, and only its y component is
                // passed on: a drag of (12, -30) px reports -30.
                detectDragGestures(
                    onDragStart = { cur.value.start() },
                    onDragEnd = { cur.value.end() },
                    onDragCancel = { cur.value.end() },
                    onDrag = { change, drag -> change.consume(); cur.value.drag(drag.y) },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The content description uses the group name, while the test tag uses the id.
        Icon(LpIcons.Grip, "Move $name", Modifier.size(20.dp), tint = Lp.Faint)

        // Up/Down menu opened by clicking the grip; each item is disabled when that move isn't possible.
        LpDropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The menu closes before the move is requested, and the steps are -1 for up and 1 for
            // down, matching the item labels.
            DropdownMenuItem(text = { Text("Move Up") },
                onClick = { menu = false; r.move(-1) },
                leadingIcon = { Icon(Icons.Filled.KeyboardArrowUp, "Move Up", Modifier.size(20.dp), tint = Lp.Faint) },
                enabled = r.canUp)
            DropdownMenuItem(text = { Text("Move Down") },
                onClick = { menu = false; r.move(1) },
                leadingIcon = { Icon(Icons.Filled.KeyboardArrowDown, "Move Down", Modifier.size(20.dp), tint = Lp.Faint) },
                enabled = r.canDown)
        }
    }
}
