package org.zalvotix.libresync.core

/**
 * How folders get chosen: every server folder (ALL) or a chosen set (CHOOSE).
 */
enum class FolderMode { ALL, CHOOSE }
