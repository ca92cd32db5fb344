package org.zalvotix.libresync.core

/** One file or folder on the device, by path relative to the pair's root. */
data class LocalEntry(val path: String, val isDir: Boolean, val mtime: Long, val size: Long)
