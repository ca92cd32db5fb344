/*
 * Caches the parsed config in memory, loading it from the config file on the first get, and counts
 * changes in a state flow that update and reload both advance.
 */
package org.zalvotix.libresync.pc

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Single source of truth for the on-disk config. Every mutation goes through [update], which writes
 * to disk and bumps [version] so observers know to reload. All access is serialized on one lock
 * so a read-modify-write never interleaves.
 */
class PcConfigStore(private val paths: PcPaths) {
    private val lock = Any()
    @Volatile private var cached: PcConfig? = null
    val version = MutableStateFlow(0)

    fun get(): PcConfig = synchronized(lock) {
        // A missing or unreadable file passes null to fromJson rather than throwing, and the
        // result stays cached until update or reload replaces it.
        cached ?: PcConfig.fromJson(runCatching { paths.configFile.readText() }.getOrNull()).also { cached = it }
    }

    /** Apply [change], persist, and notify observers. Returns the new config. */
    fun update(change: (PcConfig) -> PcConfig): PcConfig = synchronized(lock) {
        val next = change(get())
        PcPaths.writePrivate(paths.configFile, next.toJson())
        cached = next
        // The counter is bumped only after the write and cache swap, so an observer reacting to it
        // reads the new config.
        version.value = version.value + 1
        next
    }

    /** Force a re-read from disk and notify. Returns the version before the bump. */
    fun reload(): Int = synchronized(lock) {
        cached = null
        version.value++
    }
}
