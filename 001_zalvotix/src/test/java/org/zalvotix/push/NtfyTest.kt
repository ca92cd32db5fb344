/*
 * Checks Ntfy's line parser and its stream and base URL helpers against fixed inputs and expected
 * outputs.
 */
package org.zalvotix.push

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NtfyTest {
  @Test
  fun messageLinesGiveTheirPayloadAndBadOnesAreDropped() {
    val ev = Ntfy.parse("""{"event":"message","id":"a1","topic":"upx","time":7,"message":"aGk=","encoding":"base64"}""")!!
    assertEquals(Ntfy.Kind.MESSAGE, ev.kind)
    assertEquals("upx", ev.topic)
    assertArrayEquals("hi".toByteArray(), ev.payload)
    // A message line without id, topic and time gives null, and so does text that is not JSON.
    assertNull(Ntfy.parse("""{"event":"message","message":"a","encoding":"base64"}"""))
    assertNull(Ntfy.parse("not json"))
    // A keepalive line still parses into an event, but with no payload.
    assertNull(Ntfy.parse("""{"event":"keepalive"}""")!!.payload)
  }

  @Test
  fun streamUrlSortsTopicsAndBaseRefusesCredentials() {
    // Topics come out sorted and joined with commas. A since of 0 adds no query, as the next
    // assertion shows.
    assertEquals("https://h/a,b/json?since=5", Ntfy.streamUrl("https://h", listOf("b", "a"), 5))
    assertEquals("https://h/a/json", Ntfy.streamUrl("https://h", listOf("a"), 0))
    assertEquals("https://h", Ntfy.normalizeBase(" https://h/ "))
    // A base holding user credentials, or one whose scheme is ftp, gives null.
    assertNull(Ntfy.normalizeBase("https://u:p@h"))
    assertNull(Ntfy.normalizeBase("ftp://h"))
  }
}
