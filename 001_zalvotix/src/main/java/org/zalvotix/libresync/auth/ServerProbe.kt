/*
 * Probes a server before sign-in and carries out the HTTP steps of an OIDC code sign-in, all over
 * the one OkHttpClient it is given. probe fetches status.php and the discovery document, and
 * throws only when neither answered; the first 401 or 403 seen then becomes a
 * ServerRefusedException. nextcloudSso reads the login page's redirect without following it.
 * exchangeCode posts the browser's code, with the verifier, client id and token endpoint from a
 * PendingAuth, and userId asks the OCS user endpoint for the account id, falling back to the
 * identity token's claim.
 */
package org.zalvotix.libresync.auth

import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The small bit of server talk that starts a sign-in: find out what this server is,
 * and whether a Nextcloud box sends its login page on to the `user_oidc` app.
 */
class ServerProbe(private val http: OkHttpClient) {

    /**
     * Finds out what the server is. Either answer may be missing.
     */
    fun probe(server: String): ProbeResult {
        // Has this server been reached at all? Either answer below proves it.
        var reached = false
        // The first 401 or 403 seen, kept to name the refusal when nothing else answered.
        var refused: Int? = null
        // A 404 or other failing status makes get return null, so reached stays false and only a
        // 401 or 403 leaves a trace in refused.
        val productName = try {
            get("$server/status.php") { status -> if (refused == null) refused = status }
                ?.let {
                    reached = true
                    // A missing or empty "productname" gives null here, yet reached is already
                    // true, so the server still counts as answering.
                    JSONObject(it).optString("productname", "").ifEmpty { null }
                }
        } catch (ex: IOException) {
            // A certificate not trusted yet is for the caller to ask about, as Connect does.
            if (Trust.untrustedIn(ex) != null) throw ex
            null // the box may not be Nextcloud; the OIDC answer can still vouch for it
        } catch (ex: Exception) {
            reached = true // a page that is not ours still answered, so it is there
            null // a status page that is not JSON is not an answer
        }
        // Only IOException is caught here, so a failed connection to the discovery address gives
        // null for oidc.
        val oidc = try {
            get("$server/.well-known/openid-configuration") { status ->
                if (refused == null) refused = status
            }?.let {
                reached = true
                Oidc.parseDiscovery(it)
            }
        } catch (ex: IOException) {
            null
        }
        // Nothing answered: name a refusal when there was one, otherwise say it could not be reached.
        if (!reached && productName == null && oidc == null) {
            refused?.let { throw ServerRefusedException(server, it) }
            throw IOException("Could not reach $server. Check the address, and that this phone can reach it.")
        }
        return ProbeResult(server, productName, oidc)
    }

    /**
     * The body of a page, or null when there is none. [onRefused] is
     * handed the code of any turn-away it sees.
     */
    private fun get(url: String, onRefused: (Int) -> Unit = {}): String? {
        // Unlike nextcloudSso and oidcConfig, probe and userId put server into the URL as given,
        // with no trailing slash trimmed.
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "LibreSync")
            .header("Accept", "application/json")
            .build()
        // An IOException from execute is not caught here and reaches the caller; use closes the
        // response on every path.
        http.newCall(req).execute().use { resp ->
            // A 401 or 403 is the server refusing the request, not "nothing here".
            if (resp.code == 401 || resp.code == 403) onRefused(resp.code)
            if (!resp.isSuccessful) return null
            return resp.body.string()
        }
    }

    /**
     * Whether this Nextcloud server runs the `user_oidc` app, told by its login page
     * redirecting to that app's sign-in. Any failure counts as no.
     */
    fun nextcloudSso(server: String): Boolean = try {
        val req = Request.Builder()
            .url("${server.trimEnd('/')}/index.php/login")
            .header("User-Agent", "LibreSync")
            .build()
        // The answer is in the redirect itself, so it must not be followed.
        http.newBuilder().followRedirects(false).followSslRedirects(false).build()
            .newCall(req).execute().use { resp ->
                resp.isRedirect && isSsoRedirect(resp.header("Location"))
            }
    } catch (ex: Exception) {
        false
    }

    /**
     * Fetches the provider's configuration document, for a server that does not
     * advertise one on its own.
     */
    fun oidcConfig(issuer: String): OidcConfig? =
        get("${issuer.trimEnd('/')}/.well-known/openid-configuration")?.let(Oidc::parseDiscovery)

    /**
     * Swaps the code the browser came back with for the tokens.
     */
    fun exchangeCode(pending: PendingAuth, code: String, nowMs: Long = System.currentTimeMillis()): TokenSet {
        val form = FormBody.Builder().apply {
            // Each pair that Oidc.codeExchangeForm returns becomes one form field.
            Oidc.codeExchangeForm(code, pending.codeVerifier, pending.clientId).forEach { (k, v) -> add(k, v) }
        }.build()
        val req = Request.Builder()
            .url(pending.config.tokenEndpoint)
            .header("Accept", "application/json")
            .post(form)
            .build()
        // The body is read once, before the status check, so it is available for both the error
        // reason and the tokens.
        http.newCall(req).execute().use { resp ->
            val body = resp.body.string()
            if (!resp.isSuccessful) {
                // Example: a 400 with {"error":"invalid_grant"} gives "refused the code
                // (invalid_grant)"; a body that is not JSON, or has no "error", gives "refused the
                // code (HTTP 400)".
                val reason = try {
                    JSONObject(body).optString("error")
                } catch (ex: Exception) {
                    null
                }
                // Say something when there is something to say; the status code otherwise.
                throw IOException("The sign-in server refused the code (${reason.takeUnless { it.isNullOrEmpty() } ?: "HTTP ${resp.code}"})")
            }
            return Oidc.parseTokens(body, nowMs)
        }
    }

    /**
     * Who the account is.
     *
     * Asked of the server first; the identity token's `preferred_username` claim
     * only fills in when the server gave no id.
     */
    fun userId(server: String, authHeader: String, idToken: String?): String {
        val req = Request.Builder()
            .url("$server/ocs/v2.php/cloud/user?format=json")
            .header("Authorization", authHeader)
            .header("OCS-APIRequest", "true")
            .header("Accept", "application/json")
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val data = JSONObject(resp.body.string())
                        .optJSONObject("ocs")?.optJSONObject("data")
                    // This return leaves userId itself, from inside use.
                    data?.optString("id")?.takeIf { it.isNotEmpty() }?.let { return it }
                }
                // A 401 is the same token being refused, which the claim below would not fix.
                if (resp.code == 401) throw IOException("The server did not accept the sign-in (HTTP 401).")
            }
        } catch (ex: IOException) {
            // The refusal above and nothing else: a server that cannot be reached
            // this way may know this account by the claim below.
            if (ex.message?.contains("401") == true) throw ex
        }
        return Oidc.idTokenClaim(idToken, "preferred_username")
            ?: throw IOException("Signed in, but the server did not say which account this is.")
    }

    /**
     * isSsoRedirect needs no instance; the path is looked for anywhere in the Location, so both
     * relative and absolute redirects match.
     */
    companion object {
        /**
         * True when [location] leads to the `user_oidc` app's sign-in.
         *
         * - [location]: the redirect taken from the instance's login address, or
         *   `null` when there was none.
         */
        fun isSsoRedirect(location: String?): Boolean =
            location != null && "/apps/user_oidc/login" in location
    }
}
