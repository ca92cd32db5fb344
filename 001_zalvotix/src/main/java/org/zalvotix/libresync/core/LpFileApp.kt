/*
 * Holds a connected file-backed app, with optional shared-folder availability and an alternative
 * origin, and passes the check of whether an app name is file-backed to CloudAddresses.
 */
package org.zalvotix.libresync.core

import org.zalvotix.cloudsignin.CloudAddresses

/**
 * A connected file-backed app the user could share from.
 *
 * [isNextcloud] is true when the app name starts with `nextcloud`.
 */
data class LpFileApp(
    val app: String,
    val title: String,
    val icon: String?,
    val address: String?,
    val signin: String,
    /**
     * The user's shared-folder availability on this app, keyed by folder
     * kind. Null when none is known.
     */
    val sharedViews: Map<String, FolderKind>? = null,
    /** An alternative origin for reaching this app, or null. */
    val vpnAddress: String? = null,
) {
    /**
     * The match is case-sensitive, so an app named "Nextcloud" gives false.
     */
    val isNextcloud: Boolean get() = app.startsWith("nextcloud")

    companion object {
        // Takes a bare app name, so a name can be checked before any LpFileApp exists.
        fun isFileApp(app: String): Boolean = CloudAddresses.isFileApp(app)
    }
}
