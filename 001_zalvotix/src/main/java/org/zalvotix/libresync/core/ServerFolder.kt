/*
 * Holds a folder's name, nullable size and an external flag.
 */
package org.zalvotix.libresync.core

data class ServerFolder(val name: String, val size: Long?, val external: Boolean = false)
