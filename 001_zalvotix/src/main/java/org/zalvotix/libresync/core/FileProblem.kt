/*
 * Holds a file path that could not be handled, with its reason.
 */
package org.zalvotix.libresync.core

/** A file that could not be handled. [path] is the file's path; [reason] is a short line saying why. */
data class FileProblem(val path: String, val reason: String) {
    val name: String get() = path.substringAfterLast('/')
}
