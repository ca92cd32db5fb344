/*
 * Runs SyncService against a really paired server and checks the Documents pair in both
 * directions, along with conflicts, notifications, pause, push, the Home screen and disconnect.
 * Each test pairs a new source into a fresh temporary home, so config and keys hold only that one
 * source. twoWayDocuments must run before service.start: it disables every pair of the source,
 * then enables only Documents in two-way mode, so runs touch one folder. The remote side is read
 * and written directly over WebDAV with the pairing's user, password and pinned certificates,
 * apart from the sync code. The after-each hook stops the service so its work doesn't outlive the
 * test.
 */
package org.zalvotix.libresync.pc

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.pc.TestBox.until
import org.zalvotix.libresync.pc.ui.App
import org.zalvotix.libresync.pc.ui.PcApp

/** Syncs the box stand-in's Documents folder both ways, through SyncService as Home drives it. */
class SyncTest {
  private val paths = Files.createTempDirectory("home").toFile().let { h -> PcPaths(h) { null } }
  private val config = PcConfigStore(paths)
  private val keys = PcKeys(paths)
  private val connect = Connect(paths, config, keys)
  private val service = SyncService(paths, config, keys, PcLog(paths.logFile), Notifier()::show)
  private val app = PcApp(paths, config, connect, Door(), service, PcLog(paths.logFile), CloudConnect(paths, config, keys))
  private val source = TestBox.pair(connect)
  /**
   * Appended to file names so files left on the shared server by earlier runs can't satisfy a
   * check.
   */
  private val tag = System.nanoTime().toString()
  /**
   * A getter, so each read queries the config again and sees changes made by setPlace or
   * setDirection.
   */
  private val docs get() = config.get().pairsOf(source.id).first { it.name == "Documents" }
  private val local get() = File((docs.local as LocalTarget.Path).path)

  private fun twoWayDocuments() {
    app.reload()
    app.setAllEnabled(config.get().pairsOf(source.id), false)
    app.setEnabled(docs, true)
    app.setDirection(docs, SyncDirection.TWO_WAY)
  }

  /**
   * trimEnd keeps a trailing slash on the dav base from doubling.
   */
  private fun dav(name: String) = "${source.dav.trimEnd('/')}/Documents/$name"
  private fun call(name: String, method: String, body: String? = null) = Request.Builder().url(dav(name))
    .header("Authorization", Credentials.basic(source.keyUser, keys.password(source.id)!!))
    .method(method, body?.toRequestBody()).build().let { PcNet.client(source.pins).newCall(it).execute() }
  /**
   * Any non-success status, such as a missing file, becomes null; use closes the response either
   * way.
   */
  private fun remote(name: String): String? = call(name, "GET").use { if (it.isSuccessful) it.body.string() else null }
  private fun put(name: String, text: String) = call(name, "PUT", text).close()
  private fun status() = service.pairs.value[docs.id]

  @AfterEach
  fun stop() = service.stop()

  @Test
  fun aFileMadeOnEachSideReachesTheOtherAndAnEditOnBothKeepsAConflictCopy() {
    twoWayDocuments()
    local.mkdirs()
    File(local, "up-$tag.txt").writeText("made here")
    put("down-$tag.txt", "made there")
    service.start()
    assertTrue(until(30) { remote("up-$tag.txt") == "made here" && File(local, "down-$tag.txt").exists() })
    assertEquals("made there", File(local, "down-$tag.txt").readText())

    // Waits until the first run has finished, so the edits below fall into a fresh run; the result
    // is not checked.
    until { status()?.running == false }
    // Both sides change the same file after the last sync, so the next run must count a conflict
    // and keep a copy whose name holds " (conflict ".
    File(local, "down-$tag.txt").writeText("edited here")
    put("down-$tag.txt", "edited there")
    service.syncNow()
    assertTrue(until(30) { (status()?.conflicts ?: 0) > 0 })
    assertTrue(local.list()!!.any { it.startsWith("down-$tag (conflict ") })
    // Acknowledging the conflicts sets the count back to zero.
    service.conflictsSeen()
    assertEquals(0, status()!!.conflicts)
  }

  @Test
  fun aFileThatCannotSyncShowsANotification() {
    twoWayDocuments()
    // The box's own disk holds a file its web server may not read.
    val stubs = System.getenv("STUBS_DIR") ?: "/tmp/libresync-stubs"
    // setReadable(false, false) clears read permission for everyone, so the server can't serve the
    // file; the finally deletes it so later runs start clean.
    val locked = File("$stubs/box/dav/ann/Documents/locked-$tag.txt").apply { writeText("mine"); setReadable(false, false) }
    try {
      service.start()
      assertTrue(until(30) { "in Documents couldn't sync" in dunst() }) { dunst() }
    } finally { locked.delete() }
  }

  /**
   * Reads the notification history from the dunst daemon as text, in which the failing folder's
   * message is looked for.
   */
  private fun dunst() = ProcessBuilder("dunstctl", "history").start().inputStream.bufferedReader().readText()

  @Test
  fun pauseStopsRunsAndResumeRestartsThem() {
    twoWayDocuments()
    service.start()
    // Waits for one finished run so the pause starts from an idle service.
    assertTrue(until(30) { (status()?.lastSyncMs ?: 0) > 0 && !status()!!.running })
    service.setPaused(true)
    File(local, "paused-$tag.txt").writeText("waits")
    service.syncNow()
    // A fixed wait gives any run time to upload; the file still missing afterwards shows the pause
    // held back syncNow.
    Thread.sleep(3000)
    assertNull(remote("paused-$tag.txt"))
    service.setPaused(false)
    assertTrue(until(30) { remote("paused-$tag.txt") == "waits" })
  }

  @Test
  fun aPushOnTheServersTopicStartsARun() {
    twoWayDocuments()
    service.start()
    // Also waits for the source to report live, so the upload below happens while the service is
    // listening for pushes.
    assertTrue(until(30) { (status()?.lastSyncMs ?: 0) > 0 && service.sources.value[source.id]?.live == true })
    put("pushed-$tag.txt", "nudged")
    // The timer is minutes away, so only the push can bring the file down this soon.
    assertTrue(until(30) { File(local, "pushed-$tag.txt").exists() })
  }

  @Test
  fun homeSwitchesAllFoldersRefusesAPlaceAnotherPairUsesAndClosesTheCard() {
    app.reload()
    app.setAllEnabled(config.get().pairsOf(source.id), false)
    assertTrue(config.get().pairsOf(source.id).none { it.enabled })
    val music = (config.get().pairsOf(source.id).first { it.name == "Music" }.local as LocalTarget.Path).path
    // The Music pair already owns its folder, so a place inside it is refused with this message;
    // setPlace returns null on success.
    assertEquals("Another folder already syncs there. Pick another one.", app.setPlace(docs, File(music, "Docs")))
    val place = File(paths.home, "Elsewhere")
    assertNull(app.setPlace(docs, place))
    assertEquals(place, local)
    assertTrue(docs.customPlace)
    // toggleCard flips the open state stored in config; the card starts open here, so one toggle
    // closes it.
    app.toggleCard(source.id)
    assertFalse(config.get().isOpen(source.id))
  }

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun homeShowsAFolderTilesNameAndStatusAndItsNameOpensTheDetails() = runComposeUiTest {
    twoWayDocuments()
    app.screen = PcApp.Screen.Home
    setContent { App(app) }
    // Tiles are found by the tag row-<pair id>; before any run the status reads "Waiting for the
    // first sync".
    onNodeWithTag("row-${docs.id}").assertIsDisplayed().assertTextContains("Documents").assertTextContains("Waiting for the first sync")
    onNodeWithTag("row-${docs.id}").performClick()
    // Text from the details view, taken as proof that the click opened it.
    onNodeWithText("On the server").assertIsDisplayed()
  }

  @Test
  fun disconnectRemovesTheServerItsPairsAndItsKey() {
    service.start()
    app.disconnect(source.id)
    // Polled because disconnect may finish later; once the sources are gone, the pairs and the
    // stored password must be gone too.
    assertTrue(until { config.get().sources.isEmpty() })
    assertTrue(config.get().pairs.isEmpty())
    assertNull(keys.password(source.id))
    assertFalse(app.cfg.sources.any { it.id == source.id })
  }
}
