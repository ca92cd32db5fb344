package org.zalvotix.libresync.auth

/** The subset of the discovery document this client needs. */
data class OidcConfig(
    val issuer: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val supportsS256: Boolean,
)
