/*
 * Points DesktopUpdates at a local release feed through an updates.url file in a temporary config
 * folder, then checks both the offer and the install. watcher builds a watcher for a given
 * installed version and the binary path it manages; its callback sets raised, recording that an
 * offer was surfaced. With 0.1.13 installed the check offers 0.1.14, the update runs on the IO
 * dispatcher, and the test polls until it reports updated or an error.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.update.DesktopUpdates
import org.zalvotix.libresync.pc.TestBox.until

/** Watches the release stand-in's stable channel, which `stubs/start` fills with 0.1.14, as Main does. */
class UpdateTest {
  private val config = Files.createTempDirectory("config").toFile().apply {
    File(this, "updates.url").writeText("http://localhost:" + (System.getenv("RELEASES_PORT") ?: "8470") + "/stable/feed.json")
  }
  private val binary = File(config, "bin/libresync")
  private var raised = false

  private fun watcher(installed: String) =
    DesktopUpdates.watcher(config, "libresync", "LibreSync", "libresync", installed, listOf(binary.path)) { raised = true }

  @Test
  fun aNewerReleaseIsOfferedAndApplyingItRunsTheSelfUpdateStep() {
    val w = watcher("0.1.13")
    // checkNow returns true when the check itself went through, even when there is nothing to
    // offer, as the same-version test shows.
    assertTrue(w.checkNow(false))
    assertEquals("0.1.14", w.offer!!.version)
    assertTrue(raised)
    w.update(CoroutineScope(Dispatchers.IO), w.offer!!)
    assertTrue(until(20) { w.updated || w.error != null }) { w.error }
    assertTrue(w.updated, w.error)
    assertEquals("Restart", w.action)
    // Running the installed binary prints its name and version, showing the new release replaced
    // it.
    assertEquals("LibreSync 0.1.14", ProcessBuilder(binary.path).start().inputStream.bufferedReader().readText().trim())
  }

  @Test
  fun theSameVersionOffersNothing() {
    val w = watcher("0.1.14")
    assertTrue(w.checkNow(false))
    assertNull(w.offer)
    assertFalse(raised)
  }
}
