/*
 * Builds a Bearer header from the current access token; renewal forces a token refresh and always
 * allows a retry.
 */
package org.zalvotix.libresync.webdav

import org.zalvotix.libresync.auth.TokenRefresher

/** Bearer auth; obnoveni pres [TokenRefresher]. */
class BearerAuth(private val tokens: TokenRefresher) : DavAuth {

    override fun header(): String = "Bearer ${tokens.accessToken()}"

    // Vynuti obnoveni access tokenu.
    override fun renew(): Boolean {
        tokens.accessToken(force = true)
        return true
    }
}
