/*
 * Runs a suspending loop that calls a numbered tick while a visibility flow is true, pausing
 * between ticks through a replaceable sleep function.
 */
package org.zalvotix.libresync.core

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/**
 * Calls [tick] every [everyMs] ms, but ONLY while [visible] is true — while hidden the loop takes
 * neither a delay nor a tick. `visible.first { it }` parks the loop while hidden and wakes it
 * the moment it becomes true again.
 */
class VisibleTicker(
    private val visible: StateFlow<Boolean>,
    private val everyMs: Long,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    suspend fun run(tick: suspend (Int) -> Unit) {
        var n = 0
        while (currentCoroutineContext().isActive) {
            visible.first { it }
            // The counter goes up before the call, so the first tick receives 1.
            n++
            tick(n)
            sleep(everyMs)
        }
    }
}
