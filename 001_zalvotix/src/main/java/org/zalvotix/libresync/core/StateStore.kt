/*
 * Loads and saves sync records keyed by string, returning a mutable map.
 */
package org.zalvotix.libresync.core

/** Persistence of sync records. */
interface StateStore {
    fun load(): MutableMap<String, SyncRecord>
    fun save(records: Map<String, SyncRecord>)
}
