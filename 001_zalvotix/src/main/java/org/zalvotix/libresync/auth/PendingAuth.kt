package org.zalvotix.libresync.auth

/** The parameters an auth attempt was sent with. */
data class PendingAuth(
    val server: String,
    val state: String,
    val codeVerifier: String,
    val config: OidcConfig,
    /** Client id this attempt was issued for. */
    val clientId: String = Oidc.CLIENT_ID,
    /** Exactly what was requested. */
    val scopes: String = Oidc.SCOPES,
    val lpApi: String? = null,
    val lpName: String? = null,
    val forSource: String? = null,
)
