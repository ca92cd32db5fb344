/*
 * Declares a single method that returns the set of pinned strings.
 */
package org.zalvotix.libresync.auth

/** Hook for public-key pinning. */
interface PinSource {
    fun pinned(): Set<String>
}
