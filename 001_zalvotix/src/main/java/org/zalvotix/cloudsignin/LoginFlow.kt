package org.zalvotix.cloudsignin

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/** The browser login flow (v2) of a Nextcloud-style server: start it, then poll until it is done. */
class LoginFlow(private val http: OkHttpClient, private val appName: String) {
    /** A started flow: the page to open and where to poll. */
    data class Session(val loginUrl: String, val token: String, val endpoint: String)

    sealed class Poll {
        data class Done(val server: String, val loginName: String, val appPassword: String) : Poll()
        object Waiting : Poll()
    }

    fun start(server: String): Session {
        val req = Request.Builder().url(server.trimEnd('/') + "/index.php/login/v2")
            .header("User-Agent", appName).post(ByteArray(0).toRequestBody()).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("Login flow refused: HTTP ${r.code}")
            val o = JSONObject(r.body.string())
            val poll = o.getJSONObject("poll")
            return Session(o.getString("login"), poll.getString("token"), poll.getString("endpoint"))
        }
    }

    /** One poll: Done once the person has allowed the app in the browser, else Waiting. */
    fun poll(session: Session): Poll {
        val req = Request.Builder().url(session.endpoint).header("User-Agent", appName)
            .post(FormBody.Builder().add("token", session.token).build()).build()
        http.newCall(req).execute().use { r ->
            if (r.code == 404) return Poll.Waiting
            if (!r.isSuccessful) throw IOException("Login flow poll failed: HTTP ${r.code}")
            val o = JSONObject(r.body.string())
            return Poll.Done(o.getString("server"), o.getString("loginName"), o.getString("appPassword"))
        }
    }
}
