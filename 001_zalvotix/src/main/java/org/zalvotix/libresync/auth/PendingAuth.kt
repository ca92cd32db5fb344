package org.zalvotix.libresync.auth

/** The parameters an auth attempt was sent with. */
data class PendingAuth(
    val server: String,
    val state: String,
    val codeVerifier: String,
    val config: OidcConfig,
    /** Client id this attempt was issued for. */
    val clientId: String = "libresync",
    /** Exactly what was requested. */
    val scopes: String = "openid offline_access email profile",
    val lpApi: String? = null,
    val lpName: String? = null,
    val forSource: String? = null,
)
