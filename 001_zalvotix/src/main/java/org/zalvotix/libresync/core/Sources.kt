/*
 * Reorders source ids by swapping one with its neighbour; only the sign of delta counts.
 */
package org.zalvotix.libresync.core

/**
 * Priority moves for the source list: moves [id] one step up (delta < 0) or
 * down (delta > 0). Returns [ids] unchanged when the move isn't possible.
 */
object Sources {
    fun moved(ids: List<String>, id: String, delta: Int): List<String> {
        val i = ids.indexOf(id)
        val j = i + if (delta < 0) -1 else 1
        if (i < 0 || delta == 0 || j !in ids.indices) return ids
        // The old it[j] is read before it[j] takes it[i], which swaps the two entries in a copy
        // and leaves ids unchanged.
        return ids.toMutableList().also { it[i] = it[j].also { _ -> it[j] = it[i] } }
    }
}
