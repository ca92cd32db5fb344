package org.zalvotix.libresync.core

/**
 * The server is up but not set up yet. Not an error.
 */
data class LpNotReady(
    val notSetUp: Boolean,
    val message: String?,
    /** Identity details offered before sign-in, or null. */
    val me: LpMe?,
)
