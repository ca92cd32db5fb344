package org.zalvotix.libresync.pc.ui

/** A slot's reorder handles: whether it can move up or down, a step move,
 *  and the start, delta and end callbacks of a drag. */
internal class Reorder(
   val canUp: Boolean,
   val canDown: Boolean,
   val move: (Int) -> Unit,
   val start: () -> Unit,
   val drag: (Float) -> Unit,
   val end: () -> Unit,
)
