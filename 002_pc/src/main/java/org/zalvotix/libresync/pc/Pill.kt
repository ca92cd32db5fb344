/*
 * Lists the sync states shown as status pills.
 */
package org.zalvotix.libresync.pc

/** The sync state pills. */
enum class Pill {
    NEEDS_ATTENTION, CANT_REACH, NO_FOLDERS, SYNCING, PAUSED, FAILED, NOT_SYNCED, SYNCED
}
