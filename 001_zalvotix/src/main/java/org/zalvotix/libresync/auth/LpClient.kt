/*
 * Wraps the shared-folders HTTP API in blocking calls. Each call builds an OkHttp request, runs it
 * with execute and turns the reply into an Answer. Every call except discover goes through call,
 * which reads the body once, parses it as JSON when it can, and maps the status code to exactly
 * one Answer case. The parsers parseMe and addresses turn loose JSON into core types: missing
 * fields get defaults, and entries without the fields they need are dropped.
 */
package org.zalvotix.libresync.auth

import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.zalvotix.libresync.core.FolderKind
import org.zalvotix.libresync.core.LpAddress
import org.zalvotix.libresync.core.LpDiscovery
import org.zalvotix.libresync.core.LpEnrolment
import org.zalvotix.libresync.core.LpFileApp
import org.zalvotix.libresync.core.LpFolder
import org.zalvotix.libresync.core.LpMe
import org.zalvotix.libresync.core.LpNotReady
import org.zalvotix.libresync.core.LpPerson
import org.zalvotix.libresync.core.LpPush
import org.zalvotix.libresync.core.LpShared
import org.zalvotix.libresync.core.LpSso
import org.zalvotix.libresync.core.SharedState
import org.zalvotix.libresync.core.Where

/** The ZalvoTix shared-folders API: discovery, enrolment, who this is, push and removal. JSON over HTTPS. */
class LpClient(private val http: OkHttpClient) {

    /**
     * The result of one call. T is covariant and every failure case is an Answer<Nothing>, so a
     * single failure object fits any Answer<T> a method returns.
     */
    sealed class Answer<out T> {
        data class Ok<T>(val value: T) : Answer<T>()
        /** The server said no; [message] is its own words, when it gave any. */
        data class Refused(val message: String?) : Answer<Nothing>()
        /**
         * TooMany, NotReady, Gone and SignedOut stand for statuses 429, 409, 410 and 401 as call
         * maps them. Failed carries the server's message, or "HTTP <code>" for any other status.
         */
        object TooMany : Answer<Nothing>()
        data class NotReady(val why: LpNotReady) : Answer<Nothing>()
        object Gone : Answer<Nothing>()
        object SignedOut : Answer<Nothing>()
        data class Failed(val message: String) : Answer<Nothing>()
    }

    /** The server's discovery document under [base], or null when it serves none. */
    fun discover(base: String): LpDiscovery? {
        // A trailing slash on base is dropped first, so the well-known path is never doubled as
        // "//.well-known".
        val req = Request.Builder().url(base.trimEnd('/') + "/.well-known/libresync").get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            // A body that is not JSON counts as no discovery document, the same as a non-2xx
            // status.
            val o = runCatching { JSONObject(r.body.string()) }.getOrNull() ?: return null
            // A missing or empty api field makes discover itself return null, because ifEmpty is
            // inline and the return leaves the whole function. Other fields fall back to defaults;
            // serverName defaults to ZalvoTix.
            return LpDiscovery(
                serverName = o.optString("serverName", "ZalvoTix"),
                serverId = o.optString("serverId"),
                pair = o.optBoolean("pair"),
                sso = o.optJSONObject("sso")?.let { LpSso(it.optString("issuer")) },
                api = o.optString("api").ifEmpty { return null },
            )
        }
    }

    /** Redeems a pairing code from the Devices page. */
    fun pair(api: String, code: String, device: DeviceInfo): Answer<LpEnrolment> =
        enrol("$api/enrol", code, device)

    /** Redeems a login code the ZalvoTix app handed out. */
    fun login(api: String, code: String, device: DeviceInfo): Answer<LpEnrolment> =
        enrol("$api/login", code, device)

    /**
     * The caller supplies the full Authorization header value. A 409 reply may still carry a
     * parsed LpMe inside NotReady.
     */
    fun me(api: String, authorization: String): Answer<LpMe> =
        call(Request.Builder().url("$api/me").header("Authorization", authorization).get().build(), ::parseMe)

    /** Asks the server to forget this device's key. */
    fun removeSelf(api: String, keyUser: String, password: String): Answer<Unit> =
        call(Request.Builder().url("$api/devices/self").header("Authorization", Credentials.basic(keyUser, password))
            .delete().build()) { }

    /** Tells the server where to push: [url], with the receiver's [publicKey] and [authSecret] when it encrypts. */
    fun setPush(api: String, authorization: String, url: String, publicKey: String?, authSecret: String?): Answer<Unit> {
        // When publicKey or authSecret is absent, it is sent as an explicit JSON null, so the body
        // always has the url, key and auth fields.
        val body = JSONObject().put("url", url).put("key", publicKey ?: JSONObject.NULL).put("auth", authSecret ?: JSONObject.NULL)
        return call(Request.Builder().url("$api/push").header("Authorization", authorization)
            .put(body.toString().toRequestBody(JSON)).build()) { }
    }

    fun clearPush(api: String, authorization: String): Answer<Unit> =
        call(Request.Builder().url("$api/push").header("Authorization", authorization).delete().build()) { }

    /**
     * Used by both pair and login. No Authorization header is sent; the code and the device's JSON
     * go in the body.
     */
    private fun enrol(url: String, code: String, device: DeviceInfo): Answer<LpEnrolment> {
        val body = JSONObject().put("code", code).put("device", device.json())
        // username and password are read with getString. A 2xx reply without them throws a
        // JSONException out of call instead of giving an Answer. An empty dav or api becomes null.
        return call(Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()) { o ->
            LpEnrolment(
                person = o.optString("person"),
                username = o.getString("username"),
                password = o.getString("password"),
                dav = o.optString("dav").ifEmpty { null },
                api = o.optString("api").ifEmpty { null },
                addresses = addresses(o.optJSONArray("addresses")),
            )
        }
    }

    /** Sends [req] and maps the status: 2xx reads the body, the others say why not. */
    private fun <T> call(req: Request, read: (JSONObject) -> T): Answer<T> =
        http.newCall(req).execute().use { r ->
            val text = r.body.string()
            // An empty or non-JSON body leaves o null, and then message is null too. An empty
            // message field also counts as none.
            val o = runCatching { JSONObject(text) }.getOrNull()
            val message = o?.optString("message")?.ifEmpty { null }
            // Exceptions from execute or from read are not caught here and reach the caller. A 2xx
            // reply with an unreadable body hands read an empty object.
            when (r.code) {
                in 200..299 -> Answer.Ok(read(o ?: JSONObject()))
                401 -> Answer.SignedOut
                // 403 and 404 are treated alike as a refusal, keeping the server's message when it
                // sent one.
                403, 404 -> Answer.Refused(message)
                // notSetUp defaults to false. The optional me object is parsed the same way as the
                // me call's reply.
                409 -> Answer.NotReady(LpNotReady(o?.optBoolean("notSetUp") ?: false, message,
                    o?.optJSONObject("me")?.let(::parseMe)))
                410 -> Answer.Gone
                429 -> Answer.TooMany
                else -> Answer.Failed(message ?: "HTTP ${r.code}")
            }
        }

    /**
     * Each kept entry must have a url, or getString throws. where must match a Where constant name
     * exactly, case included; anything else becomes ANYWHERE.
     */
    private fun addresses(a: JSONArray?): List<LpAddress> = objects(a).map {
        LpAddress(it.getString("url"), it.optString("dav").ifEmpty { null },
            runCatching { Where.valueOf(it.optString("where")) }.getOrDefault(Where.ANYWHERE),
            it.optString("api").ifEmpty { null })
    }

    /**
     * Missing person or shared objects are replaced by empty ones, so every field takes its
     * default instead of throwing.
     */
    private fun parseMe(o: JSONObject): LpMe {
        val p = o.optJSONObject("person") ?: JSONObject()
        val s = o.optJSONObject("shared") ?: JSONObject()
        // shared.where defaults to "zalvotix" and an unknown state to UNAVAILABLE. apps keeps only
        // entries that LpFileApp.isFileApp accepts, and views keeps only the names whose value is
        // a FolderKind name.
        return LpMe(
            person = LpPerson(p.optString("username"), p.optString("name"), p.optBoolean("admin")),
            shared = LpShared(
                where = s.optString("where", "zalvotix"),
                state = runCatching { SharedState.valueOf(s.optString("state")) }.getOrDefault(SharedState.UNAVAILABLE),
                folders = objects(s.optJSONArray("folders")).mapNotNull { f ->
                    val kind = FolderKind.entries.find { it.name == f.optString("kind") } ?: FolderKind.OTHER
                    // A folder without a name is dropped, and an unknown kind becomes OTHER. bytes
                    // and files default to -1 and any negative value turns into null, so 0 stays a
                    // real count. canChange and on default to true; up defaults to false.
                    LpFolder(kind, f.optString("name").ifEmpty { return@mapNotNull null }, f.optString("icon"),
                        f.optLong("bytes", -1).takeIf { it >= 0 }, f.optLong("files", -1).takeIf { it >= 0 },
                        f.optBoolean("canChange", true), f.optBoolean("up"), f.optBoolean("on", true))
                },
                dav = s.optString("dav").ifEmpty { null },
                appAddress = s.optString("appAddress").ifEmpty { null },
            ),
            apps = objects(o.optJSONArray("apps")).filter { LpFileApp.isFileApp(it.optString("app")) }.map { a ->
                LpFileApp(a.optString("app"), a.optString("title"), a.optString("icon").ifEmpty { null },
                    a.optString("address").ifEmpty { null }, a.optString("signin", "password"),
                    a.optJSONObject("views")?.let { v ->
                        v.keySet().mapNotNull { n -> FolderKind.entries.find { it.name == v.optString(n) }?.let { n to it } }.toMap()
                    },
                    a.optString("vpn").ifEmpty { null })
            },
            addresses = addresses(o.optJSONArray("addresses")),
            adminSetup = o.optString("adminSetup").ifEmpty { null },
            adminEnable = o.optString("adminEnable").ifEmpty { null },
            push = o.optJSONObject("push")?.let {
                // A push object without addresses gives an empty list rather than null.
                val arr = it.optJSONArray("addresses") ?: JSONArray()
                LpPush(it.optBoolean("live"), (0 until arr.length()).map { i -> arr.getString(i) })
            },
        )
    }

    /**
     * a!! is never reached when a is null, because the range is then 0 until 0. Items that are not
     * JSON objects are skipped.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
