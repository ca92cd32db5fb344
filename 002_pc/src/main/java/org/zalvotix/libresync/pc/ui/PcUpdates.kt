/*
 * Both fields are @Volatile, so a value set on one thread is seen by readers on other threads.
 */
package org.zalvotix.libresync.pc.ui

import org.zalvotix.admin.update.UpdateWatcher

/**
 * Process-wide holder for the app-update watcher and the callback that
 * raises the update hint.
 */
object PcUpdates {
    /** The current update watcher, or null when none is running. */
    @Volatile var watcher: UpdateWatcher? = null

    /**
     * The no-op default lets callers invoke raise before any handler has been set.
     */
    @Volatile var raise: () -> Unit = {}
}
