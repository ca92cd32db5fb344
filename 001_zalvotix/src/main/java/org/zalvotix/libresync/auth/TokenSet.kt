package org.zalvotix.libresync.auth

/** The bits of an OAuth2 token answer that we use. */
data class TokenSet(
    val accessToken: String,
    val refreshToken: String?,
    /** When [accessToken] stops working, in ms since the epoch. */
    val expiresAtMs: Long,
    /** The raw OIDC identity token, when the server sent one. */
    val idToken: String?,
)
