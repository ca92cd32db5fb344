/*
 * Builds and strictly parses small versioned JSON messages: server listings, grant-code results
 * and grant lists, each tagged with v set to 1. Each build function turns Kotlin values straight
 * into a JSON string. Each parse function first goes through obj, which rejects null, malformed
 * text or any other version. It then keeps entries only when their ids match the regexes, and
 * cleans free text with Text.clean. No state is kept between calls, so the functions can be called
 * in any order.
 */
package org.zalvotix.login

import org.json.JSONArray
import org.json.JSONObject

/** Builds and strictly parses the small JSON messages. Kept pure and
 *  string-in/string-out. Inbound values are format-checked, cleaned and
 *  length-capped. */
object LoginResult {

    const val V = "v"
    const val VERSION = 1
    const val JSON = "json"
    const val APPROVE = "approve"
    const val M_SERVERS = "servers"
    const val M_CODE = "code"
    const val M_GRANTS = "grants"
    const val X_SERVER = "server"

    // Error words. Tokens, not sentences.
    const val E_APPROVAL = "approval_needed"
    const val E_NOT_SIGNED_IN = "not_signed_in"
    const val E_NOT_RUNNING = "not_running"
    const val E_UNREACHABLE = "unreachable"
    const val E_REFUSED = "refused"
    const val E_BAD = "bad_answer"

    /**
     * The whole string must match, so ids are 8 to 32 lowercase hex characters; for example,
     * "ABCDEF12" is refused even though it is hex.
     */
    private val ID = Regex("[a-f0-9]{8,32}")
    private val CODE = Regex("[A-Za-z0-9_-]{8,160}")
    private val FP = Regex("[0-9a-f]{64}")

    /** {v:1, servers:[{id,name,person,address,fp,approved}]} */
    fun buildServers(list: List<Choice>): String {
        val a = JSONArray()
        for (c in list) {
            a.put(JSONObject()
                .put("id", c.serverId)
                .put("name", c.serverName)
                .put("person", c.person)
                .put("address", c.address)
                .put("fp", c.fp)
                .put("approved", c.approved))
        }
        return JSONObject().put(V, VERSION).put(M_SERVERS, a).toString()
    }

    /** Strict parse of a server listing. null => not one of ours.
     *  Entries with a bad id or an empty name are skipped; a malformed
     *  fingerprint becomes empty. */
    fun parseServers(json: String?): List<Choice>? {
        val o = obj(json) ?: return null
        val a = o.optJSONArray(M_SERVERS) ?: return null
        val out = ArrayList<Choice>()
        for (i in 0 until a.length()) {
            val r = a.optJSONObject(i) ?: continue
            val id = r.optString("id")
            if (!id.matches(ID)) continue
            // The fingerprint is lowercased before the 64-hex check, so an uppercase fingerprint
            // is kept. A wrong length only blanks the fingerprint; the entry itself is still
            // added.
            val fp = r.optString("fp").lowercase().let { if (it.matches(FP)) it else "" }
            val name = Text.clean(r.optString("name"), Text.NAME_MAX)
            // The name is checked after cleaning, so a name made only of control characters or
            // spaces also drops the entry.
            if (name.isEmpty()) continue
            out.add(Choice(id, name,
                Text.clean(r.optString("person"), Text.PERSON_MAX),
                Text.clean(r.optString("address"), Text.ADDRESS_MAX),
                fp, r.optBoolean("approved")))
        }
        return out
    }

    // ---- the grant code ----
    sealed class Code {
        data class Granted(val code: String, val serverId: String, val fp: String,
                           val name: String, val person: String) : Code()
        object ApprovalNeeded : Code()
        data class Failed(val error: String) : Code()
    }

    /** {v:1, ok:true, code, server, fp, name, person} | {v:1, ok:false, error} */
    fun buildCode(c: Code): String {
        val o = JSONObject().put(V, VERSION)
        when (c) {
            is Code.Granted -> o.put("ok", true).put("code", c.code)
                .put("server", c.serverId).put("fp", c.fp)
                .put("name", c.name).put("person", c.person)
            // ApprovalNeeded goes out as a failure carrying the approval word, and parseCode maps
            // that word back to ApprovalNeeded.
            Code.ApprovalNeeded -> o.put("ok", false).put("error", E_APPROVAL)
            is Code.Failed -> o.put("ok", false).put("error", c.error)
        }
        return o.toString()
    }

    /** Strict parse of the code the server returned. Anything not one of
     *  ours is [E_BAD]. A failure carries its error word if it is
     *  well-formed. */
    fun parseCode(json: String?): Code {
        val o = obj(json) ?: return Code.Failed(E_BAD)
        // optBoolean yields false when "ok" is missing, so a message without it is read as a
        // failure.
        if (!o.optBoolean("ok")) {
            // The error word must be 1 to 32 lowercase letters or underscores; for example,
            // "Refused" fails this check and comes back as bad_answer.
            val e = o.optString("error").let { if (it.matches(Regex("[a-z_]{1,32}"))) it else null }
            return when (e) {
                E_APPROVAL -> Code.ApprovalNeeded
                null -> Code.Failed(E_BAD)
                else -> Code.Failed(e)
            }
        }
        val code = o.optString("code"); val srv = o.optString("server")
        // Both checks must pass; for example, a 7-character code or an uppercase server id turns
        // the whole answer into bad_answer.
        if (!code.matches(CODE) || !srv.matches(ID)) return Code.Failed(E_BAD)
        val fp = o.optString("fp").lowercase()
        return Code.Granted(code, srv, if (fp.matches(FP)) fp else "",
            Text.clean(o.optString("name"), Text.NAME_MAX),
            Text.clean(o.optString("person"), Text.PERSON_MAX))
    }

    /** The bare error as a code message. */
    fun error(word: String): String = buildCode(Code.Failed(word))

    // ---- grants ----
    data class GrantRow(val serverId: String, val name: String, val approved: Boolean)

    /** {v:1, grants:[{server,name,approved}]} */
    fun buildGrants(rows: List<GrantRow>): String {
        val a = JSONArray()
        for (r in rows) a.put(JSONObject().put("server", r.serverId)
            .put("name", r.name).put("approved", r.approved))
        return JSONObject().put(V, VERSION).put(M_GRANTS, a).toString()
    }

    fun parseGrants(json: String?): List<GrantRow>? {
        val o = obj(json) ?: return null
        val a = o.optJSONArray(M_GRANTS) ?: return null
        val out = ArrayList<GrantRow>()
        for (i in 0 until a.length()) {
            val r = a.optJSONObject(i) ?: continue
            val id = r.optString("server")
            // Unlike parseServers, a row with an empty cleaned name is kept; only a bad server id
            // drops the row.
            if (!id.matches(ID)) continue
            out.add(GrantRow(id, Text.clean(r.optString("name"), Text.NAME_MAX),
                r.optBoolean("approved")))
        }
        return out
    }

    private fun obj(json: String?): JSONObject? {
        if (json == null) return null
        return try {
            val o = JSONObject(json)
            // optInt gives 0 when v is absent, so an unversioned message is refused. The
            // JSONObject constructor throws on malformed text, and the catch turns that into null.
            if (o.optInt(V) != VERSION) null else o
        } catch (e: Exception) { null }
    }
}
