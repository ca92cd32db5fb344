/*
 * Holds what probing a server found and picks a login method from it, checking Nextcloud before
 * OIDC.
 */
package org.zalvotix.libresync.auth

/** Result of identifying a server.  */
data class ProbeResult(
    /** Normalized server base URL. */
    val server: String,
    /** Product name reported by the server, if any. */
    val product: String?,
    /** OIDC provider, if the server advertises one. */
    val oidc: OidcConfig?,
) {
    /**
     * A null product yields false rather than throwing.
     */
    val isNextcloud: Boolean get() = product.equals("Nextcloud", ignoreCase = true)

    /** OIDC vs the Nextcloud-native login flow vs. app-password-only.*/
    val method: Method
        get() = when {
            isNextcloud -> Method.NEXTCLOUD_LOGIN_FLOW
            // OIDC is chosen only when its config supports S256; otherwise this falls through to
            // app passwords.
            oidc != null && oidc.supportsS256 -> Method.OIDC
            else -> Method.APP_PASSWORD_ONLY
        }

    enum class Method { OIDC, NEXTCLOUD_LOGIN_FLOW, APP_PASSWORD_ONLY }
}
