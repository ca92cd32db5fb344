/*
 * Builds the update watcher of a self-updating desktop install. The feed address comes from the
 * LIBRESYNC_UPDATE_FEED setting (environment), else from updates.url in the config folder, else
 * the release server's; the install's self-update step sits beside its marker.
 */
package org.zalvotix.admin.update

import java.io.File

object DesktopUpdates {
    const val SELF_UPDATE = "/usr/lib/libresync/self-update"
    const val FEED = "https://updates.example/libresync/feed.json"

    fun watcher(
        configDir: File, id: String, name: String, pkg: String, version: String,
        binaries: List<String>, raise: () -> Unit,
    ): UpdateWatcher {
        val feed = System.getenv("LIBRESYNC_UPDATE_FEED")
            ?: File(configDir, "updates.url").takeIf { it.isFile }?.readText()?.trim()
            ?: FEED
        return UpdateWatcher(
            UpdateSpec(id, name, pkg, version, binaries, feed, File(SELF_UPDATE), File(configDir, "updates")),
            raise,
        )
    }
}
