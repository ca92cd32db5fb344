package org.zalvotix.libresync.core

/** The person's shared folders: where they live, their state and the folders themselves. */
data class LpShared(
    /** "zalvotix" when the box holds them, else the app that does. */
    val where: String,
    val state: SharedState,
    val folders: List<LpFolder>,
    /** WebDAV address of the shared folders, or null. */
    val dav: String?,
    /** Address of the app that holds them, or null. */
    val appAddress: String?,
)
