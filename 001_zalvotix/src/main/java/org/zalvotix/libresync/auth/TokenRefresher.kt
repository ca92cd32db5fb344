/*
 * Returns a usable access token from TokenStore. It asks tokenEndpoint for a new pair only when
 * Oidc.needsRefresh says so or force is set. A refreshed pair is saved before it is returned. A
 * refusal that Oidc classifies as needing sign-in marks the store and throws
 * SignInRequiredException.
 */
package org.zalvotix.libresync.auth

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Hands out a working access token, refreshing it at [tokenEndpoint] when it has run out. */
class TokenRefresher(
    private val http: OkHttpClient,
    private val tokenEndpoint: String,
    private val store: TokenStore,
) {
    /** The current access token; [force] refreshes it even when it still looks valid. */
    @Synchronized
    fun accessToken(force: Boolean = false): String {
        // The store is read inside the lock, so a caller that waited sees whatever the previous
        // caller saved.
        val tokens = store.loadTokens() ?: throw SignInRequiredException("Not signed in")
        val now = System.currentTimeMillis()
        if (!force && !Oidc.needsRefresh(tokens, now)) return tokens.accessToken
        val refresh = tokens.refreshToken ?: run {
            store.markSignInRequired()
            throw SignInRequiredException("No refresh token")
        }
        val form = FormBody.Builder().apply { Oidc.refreshForm(refresh).forEach { (k, v) -> add(k, v) } }.build()
        http.newCall(Request.Builder().url(tokenEndpoint).post(form).build()).execute().use { r ->
            val body = r.body.string()
            if (!r.isSuccessful) {
                if (Oidc.classifyRefreshFailure(r.code, body) == Oidc.RefreshOutcome.SIGN_IN_AGAIN) {
                    store.markSignInRequired()
                    throw SignInRequiredException("Sign in again")
                }
                // Other failures leave the stored tokens as they were, so a later call can try
                // again.
                throw IOException("Token refresh failed: HTTP ${r.code}")
            }
            val next = Oidc.parseTokens(body, now, tokens)
            store.saveTokens(next)
            return next.accessToken
        }
    }
}
