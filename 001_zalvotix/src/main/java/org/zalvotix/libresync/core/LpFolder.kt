package org.zalvotix.libresync.core

/** A shared folder the user can choose to see, and its options. */
data class LpFolder(
    val kind: FolderKind,
    val name: String,
    val icon: String,
    val bytes: Long?,
    val files: Long?,
    val canChange: Boolean,
    val up: Boolean,
    val on: Boolean,
)
