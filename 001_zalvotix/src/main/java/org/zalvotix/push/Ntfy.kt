/*
 * Builds ntfy server URLs and random up-topics, and turns each line of an NDJSON stream into an
 * Event. A base URL checked by normalizeBase is joined with topics to form publish and stream
 * URLs. parse maps each JSON line's event field to a Kind and decodes the message payload only for
 * MESSAGE events.
 */
package org.zalvotix.push

import java.net.URI
import java.security.SecureRandom
import org.json.JSONObject

/**
 * ntfy protocol logic: endpoint helpers, up-topic generation and NDJSON stream parsing.
 */
object Ntfy {
  private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

  val TOPIC: Regex = Regex("^[A-Za-z0-9_-]{1,64}\$")

  enum class Kind { OPEN, KEEPALIVE, MESSAGE, OTHER }
  class Event(val kind: Kind, val id: String?, val topic: String?, val timeSec: Long, val payload: ByteArray?)

  // --- endpoint helpers -----------------------------------------------------------------------

  /**
   * Normalizes a server base URL. null if not http(s), length > 300, has no host, or has
   * credentials (userinfo) / query / fragment.
   */
  fun normalizeBase(raw: String?): String? {
    val s = raw?.trim()?.trimEnd('/') ?: return null
    if (s.isEmpty() || s.length > 300) return null
    val u = try { URI(s) } catch (e: Exception) { return null }
    val scheme = u.scheme ?: return null
    if (scheme != "http" && scheme != "https") return null
    if (u.host.isNullOrEmpty() || u.userInfo != null || u.query != null || u.fragment != null) return null
    return s
  }

  /** Topic appended verbatim to the base. */
  fun endpoint(base: String, topic: String): String = "$base/$topic"

  /** Stream URL: /<sorted topics joined by ,>/json[?since=N when N > 0]. */
  fun streamUrl(base: String, topics: Collection<String>, sinceSec: Long?): String {
    // Sorting makes the URL independent of the collection's iteration order, e.g. topics {b, a}
    // give "/a,b/json".
    val ts = topics.sorted().joinToString(",")
    val t = if (sinceSec != null && sinceSec > 0) "?since=$sinceSec" else ""
    return "$base/$ts/json$t"
  }

  /**
   * Random up-topic: "up" + 24 lowercase alphanumeric chars drawn from SecureRandom.
   */
  fun newTopic(rnd: SecureRandom = SecureRandom()): String {
    val sb = StringBuilder("up")
    repeat(24) { sb.append(ALPHABET[rnd.nextInt(ALPHABET.length)]) }
    return sb.toString()
  }

  // --- NDJSON ntfy stream parser --------------------------------------------------------------

  /** Parse one NDJSON line; null = ignore. */
  fun parse(line: String): Event? {
    val t = line.trim()
    // Lines that are not JSON objects are ignored before JSON parsing is attempted.
    if (t.isEmpty() || t[0] != '{') return null
    val o: JSONObject = try { JSONObject(t) } catch (e: Exception) { return null }
    val kind = when (o.optString("event")) {
      "open" -> Kind.OPEN
      "keepalive" -> Kind.KEEPALIVE
      "message" -> Kind.MESSAGE
      else -> Kind.OTHER
    }
    val payload = if (kind == Kind.MESSAGE) {
      val msg = o.optString("message")
      // A base64 message that fails to decode drops the whole event rather than yielding a partial
      // payload.
      if (o.optString("encoding") == "base64") Base64Lite.decode(msg) ?: return null
      else msg.toByteArray(Charsets.UTF_8)
    } else null
    return Event(
      kind,
      o.optString("id").ifEmpty { null },
      o.optString("topic").ifEmpty { null },
      o.optLong("time"),
      payload,
    )
  }
}
