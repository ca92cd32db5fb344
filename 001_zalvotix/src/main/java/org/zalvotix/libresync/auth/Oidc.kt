/*
 * Pure helpers for an OpenID Connect authorization-code sign-in with PKCE; they build URLs, forms
 * and parsed results but make no network calls themselves. parseDiscovery reads the discovery
 * document into an OidcConfig. newCodeVerifier and newState make the secrets a PendingAuth
 * carries, and authorizeUrl turns that into the browser URL. parseRedirect checks the returned
 * state and extracts the code, codeExchangeForm builds the token request, and parseTokens turns
 * the reply into a TokenSet. Later, needsRefresh, refreshForm, parseTokens with a previous set,
 * and classifyRefreshFailure drive renewal; the only shared state is the SecureRandom.
 */
package org.zalvotix.libresync.auth

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object Oidc {
    /** The client_id sent in the authorization, code-exchange and refresh requests. */
    const val CLIENT_ID = "libresync"

    /**
     * The custom-scheme redirect URI. It has to match the client registration
     * character for character.
     */
    const val REDIRECT_URI = "org.zalvotix.libresync:/oauth2redirect"
    /**
     * The scheme part of REDIRECT_URI, the text before its colon; the two must stay in step.
     */
    const val REDIRECT_SCHEME = "org.zalvotix.libresync"

    /** offline_access is requested so that a refresh token is issued. */
    const val SCOPES = "openid offline_access email profile"

    /**
     * One generator shared by every verifier and state value.
     */
    private val random = SecureRandom()

    /**
     * Gives null instead of throwing when the JSON is malformed or either endpoint is missing or
     * blank; issuer may come back empty.
     */
    fun parseDiscovery(json: String): OidcConfig? {
        try {
            val o = JSONObject(json)
            val methods = o.optJSONArray("code_challenge_methods_supported")
            // True only when the array exists and holds the exact string "S256": ["plain","S256"]
            // gives true, and a missing array gives false.
            val s256 = methods != null &&
                (0 until methods.length()).any { methods.optString(it) == "S256" }
            val authz = o.optString("authorization_endpoint", "")
            val token = o.optString("token_endpoint", "")
            if (authz.isBlank() || token.isBlank()) return null
            return OidcConfig(
                issuer = o.optString("issuer", ""),
                authorizationEndpoint = authz,
                tokenEndpoint = token,
                supportsS256 = s256,
            )
        } catch (_: Exception) {
            return null
        }
    }

    /** A fresh PKCE verifier: 48 random bytes, base64url without padding. */
    fun newCodeVerifier(): String = randomToken(48)

    /** A fresh state value: 24 random bytes, base64url without padding. */
    fun newState(): String = randomToken(24)

    /** S256 code_challenge for [verifier]. */
    fun codeChallenge(verifier: String): String {
        // Hashes the verifier's ASCII bytes; the 32-byte digest encodes to 43 characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    /**
     * 48 bytes encode to 64 characters and 24 bytes to 32; both are multiples of 3, so no padding
     * would have been added anyway.
     */
    private fun randomToken(bytes: Int): String {
        val raw = ByteArray(bytes).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
    }

    /** The authorization request URL for [pending], using the PKCE S256 method. */
    fun authorizeUrl(pending: PendingAuth): String =
        pending.config.authorizationEndpoint.toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", pending.clientId)
            .addQueryParameter("redirect_uri", REDIRECT_URI)
            .addQueryParameter("scope", pending.scopes)
            .addQueryParameter("state", pending.state)
            .addQueryParameter("code_challenge", codeChallenge(pending.codeVerifier))
            .addQueryParameter("code_challenge_method", "S256")
            .build()
            .toString()

    /**
     * The result of parseRedirect: either the code or a message meant for the user.
     */
    sealed class Redirect {
        data class Code(val code: String) : Redirect()
        data class Failed(val message: String) : Redirect()
    }

    /**
     * Pull the authorization code out of the redirect, checking [expectedState]
     * before trusting anything else in it.
     */
    fun parseRedirect(uri: String, expectedState: String?): Redirect {
        // A URI with no query gives an empty string, so params stays empty and the state check
        // below fails; a malformed URI is caught here.
        val query = try { URI(uri).rawQuery.orEmpty() } catch (_: Exception) {
            return Redirect.Failed("The sign-in answer could not be read.")
        }
        // Splitting the raw query before decoding keeps an encoded '&' inside its value; for
        // duplicate keys the last one wins, and a pair with no '=' gets "". For example,
        // "state=abc&code=x%2By" gives state=abc and code=x+y.
        val params = query.split('&')
            .filter { it.isNotEmpty() }
            .associate {
                val key = it.substringBefore('=')
                val value = it.substringAfter('=', "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
        // Refuse a callback that did not come from a flow started here, or one
        // with no state at all, before reading any other parameter out of it.
        if (expectedState == null || params["state"] != expectedState) {
            return Redirect.Failed("That sign-in did not start here. Please try again.")
        }
        // An error is only looked at once the state matches; access_denied gets its own wording,
        // and any other code is echoed back.
        params["error"]?.let { err ->
            val message = when (err) {
                "access_denied" ->
                    "Sign-in was cancelled, or this account may not use the server's files."
                else -> "The server refused the sign-in ($err)."
            }
            return Redirect.Failed(message)
        }
        // A missing code and an empty one are treated the same.
        val code = params["code"].orEmpty()
        return if (code.isEmpty()) Redirect.Failed("The sign-in answer had no code.")
        else Redirect.Code(code)
    }

    /** Form fields for the code-for-tokens request. */
    fun codeExchangeForm(
        code: String,
        verifier: String,
        clientId: String = CLIENT_ID,
    ): Map<String, String> = linkedMapOf(
        "grant_type" to "authorization_code",
        "code" to code,
        "redirect_uri" to REDIRECT_URI,
        "client_id" to clientId,
        "code_verifier" to verifier,
    )

    /** Form fields for the refresh-token request. */
    fun refreshForm(refreshToken: String): Map<String, String> = linkedMapOf(
        "grant_type" to "refresh_token",
        "refresh_token" to refreshToken,
        "client_id" to CLIENT_ID,
    )

    /**
     * Build a [TokenSet] from a token-endpoint response.
     *
     * The expiry is set 60 seconds before the server's expires_in runs out
     * (never earlier than now), so the token is refreshed a little early.
     *
     * [previous] is kept for the refresh case, where the token endpoint may
     * omit id_token or refresh_token and mean "keep the ones you have".
     */
    fun parseTokens(
        json: String,
        nowMs: Long,
        previous: TokenSet? = null,
    ): TokenSet {
        // A body that is not JSON or has no access_token throws here, and the exception goes to
        // the caller.
        val o = JSONObject(json)
        val access = o.getString("access_token")
        // When expires_in is missing, a lifetime of one hour is assumed.
        val expiresIn = o.optLong("expires_in", 3_600)
        // An empty string counts as absent and falls back to the previous value, which is null
        // when there is no previous set.
        val refresh = o.optString("refresh_token", "").ifEmpty { previous?.refreshToken }
        val id = o.optString("id_token", "").ifEmpty { previous?.idToken }
        // expires_in 3600 gives 3,540,000 ms; expires_in 30 clamps to 0, so needsRefresh is true
        // at once.
        val ttlMs = (expiresIn - 60).coerceAtLeast(0) * 1000
        return TokenSet(access, refresh, nowMs + ttlMs, id)
    }

    /** Refresh when `now >= expires_at`. */
    fun needsRefresh(tokens: TokenSet, nowMs: Long): Boolean =
        nowMs >= tokens.expiresAtMs

    enum class RefreshOutcome { SIGN_IN_AGAIN, TRY_LATER }

    /**
     * Classify a token-endpoint refresh failure as either "sign in again" or
     * "try again later".
     *
     * A definitive OAuth error code in the body, or an HTTP 400 or 401, means
     * the session is gone; anything else is treated as temporary.
     */
    fun classifyRefreshFailure(httpCode: Int, body: String?): RefreshOutcome {
        // A null body, a non-JSON body or one without "error" all give "".
        val error = try {
            body?.let { JSONObject(it).optString("error", "") }.orEmpty()
        } catch (_: Exception) { "" }
        // These token-endpoint error codes mean the grant itself cannot be used again.
        val definitive = error in setOf(
            "invalid_grant",
            "invalid_client",
            "unauthorized_client",
            "invalid_scope",
        )
        // A 503 with no body gives TRY_LATER, a 500 carrying invalid_grant gives SIGN_IN_AGAIN,
        // and a bare 400 gives SIGN_IN_AGAIN.
        return if (definitive || httpCode == 400 || httpCode == 401) {
            RefreshOutcome.SIGN_IN_AGAIN
        } else {
            RefreshOutcome.TRY_LATER
        }
    }

    /**
     * Read one claim out of an id_token's payload, without verifying it.
     *
     * This is not authentication; nothing should act on what is read here.
     * Every failure yields null rather than an exception - a malformed or
     * missing claim is simply absent.
     */
    fun idTokenClaim(idToken: String?, claim: String): String? {
        // The payload is the second dot-separated segment; a token with no dot, or a null token,
        // yields null.
        val payload = idToken?.split('.')?.getOrNull(1) ?: return null
        return try {
            // Pads the length up to a multiple of 4: length 10 becomes 12 with two '='.
            val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
            val json = String(
                Base64.getUrlDecoder().decode(padded),
                Charsets.UTF_8,
            )
            // A missing or empty claim gives null, and a non-string value comes back as its string
            // form.
            JSONObject(json).optString(claim, "").ifEmpty { null }
        } catch (_: Exception) { null }
    }
}
