package org.zalvotix.libresync.webdav

/** Metadata polozky ze WebDAV. */
data class DavResponse(
    val href: String,
    val isDir: Boolean,
    val etag: String?,
    val mtime: Long?,
    val size: Long?,
    val treeSize: Long? = null,
    val external: Boolean = false,
)
