package org.zalvotix.libresync.core

/** One item found on the server. */
data class RemoteEntry(val path: String, val isDir: Boolean, val etag: String?, val mtime: Long, val size: Long)
