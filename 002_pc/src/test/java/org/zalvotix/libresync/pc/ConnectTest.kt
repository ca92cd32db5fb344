/*
 * Drives pairing and account discovery end to end against a running box and the desktop app's
 * door, both through Connect directly and through PcApp as the window calls it. Each test instance
 * gets a fresh temporary home, so config, keys and log all live under that PcPaths and nothing
 * carries over between tests. Connect takes an optional set of trusted fingerprints. Without one
 * it stops at AskTrust, and the caller passes the returned fingerprint back on its next call.
 */
package org.zalvotix.libresync.pc

import java.nio.file.Files
import javax.net.ssl.SSLException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.libresync.auth.Trust
import org.zalvotix.libresync.pc.ui.PcApp

/** Runs against the box and door stand-ins that `stubs/start` brings up. */
class ConnectTest {
  private val box = TestBox.address
  private val paths = Files.createTempDirectory("home").toFile().let { h -> PcPaths(h) { null } }
  private val config = PcConfigStore(paths)
  private val keys = PcKeys(paths)
  private val connect = Connect(paths, config, keys)
  private val service = SyncService(paths, config, keys, PcLog(paths.logFile))
  private val app = PcApp(paths, config, connect, Door(), service, PcLog(paths.logFile), CloudConnect(paths, config, keys))

  @Test
  fun aPairingCodeAddsTheBoxOnceItsFingerprintIsTrustedAndAWrongOneIsRefused() {
    // The first call trusts nothing, so it stops at AskTrust and hands back the box's fingerprint
    // for the calls that follow.
    val fp = (connect.withCode(box, "ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-23") as Connect.Outcome.AskTrust).fingerprint
    // That rejection is not reported again for a later, unrelated TLS failure.
    assertNull(Trust.untrustedIn(SSLException("connection reset")))
    // With the fingerprint trusted the TLS step passes, so the refusal now comes from the box
    // itself, reported as Failed with its user-facing message.
    val wrong = connect.withCode(box, "ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-23", setOf(fp)) as Connect.Outcome.Failed
    assertEquals("That code isn't known here, or it has run out. Get a new one.", wrong.message)
    // A fresh code is asked for over the same pinned connection. Success both records the source
    // and saves one pair per shared folder, compared sorted so that their order is not checked.
    val done = connect.withCode(box, TestBox.pairingCode(fp), setOf(fp)) as Connect.Outcome.Done
    assertEquals("ann", done.source.username)
    assertEquals(listOf("/Documents", "/Music", "/Photos"), config.get().pairsOf(done.source.id).map { it.remotePath }.sorted())
  }

  @Test
  fun theDoorHandsALoginCodeForItsAccount() {
    val door = Door()
    // servers() can return null, which the !! turns into a failure. The test expects exactly one
    // server, whose choice carries the fingerprint that viaApp must pin into the saved source.
    val (socket, choice) = door.servers()!!.single()
    val done = Connect(paths, config, keys, door).viaApp(socket, choice) as Connect.Outcome.Done
    assertEquals("Ann Lee", done.me.person.name)
    assertTrue(config.get().sources.single().pins.contains(choice.fp))
  }

  @Test
  fun openingTheClosedDesktopAppBringsItsDoorBackAndCheckAgainFindsItsAccount() {
    // A closed desktop app leaves no door.
    Door().sockets().forEach { it.delete() }
    // lookForApp works in the background, so the test polls asked instead of checking right after
    // the call; with no door, choices stays null.
    app.lookForApp()
    assertTrue(TestBox.until { app.asked })
    assertNull(app.choices)
    assertTrue(app.openZalvoTix())
    assertTrue(TestBox.until { Door().open })
    app.lookForApp()
    // The reopened app is given up to 20 seconds to answer with its account before the test gives
    // up.
    assertTrue(TestBox.until(20) { !app.choices.isNullOrEmpty() })
    assertEquals("Ann Lee", app.choices!!.single().second.person)
  }

  @Test
  fun foundListsTheFoldersAndStartSavesThePairsAndGoesHome() {
    // The same two-step pairing, through PcApp this time: the first element of askTrust holds the
    // fingerprint to trust.
    app.pairWithCode(box, "ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-23")
    TestBox.until { app.askTrust != null }
    val fp = app.askTrust!!.first
    app.pairWithCode(box, TestBox.pairingCode(fp), setOf(fp))
    TestBox.until { app.screen is PcApp.Screen.Found }
    val found = app.screen as PcApp.Screen.Found
    assertEquals(listOf("Documents", "Music", "Photos"), found.me!!.shared.folders.map { it.name })
    // Documents is switched on just before start. The reread below uses a new PcConfigStore, which
    // proves the change reached disk and not only this store.
    app.setEnabled(config.get().pairsOf(found.sourceId).first { it.name == "Documents" }, true)
    app.start()
    assertEquals(PcApp.Screen.Home, app.screen)
    assertTrue(PcConfigStore(paths).get().pairsOf(found.sourceId).first { it.name == "Documents" }.enabled)
    // start leaves the shared SyncService running, so it is stopped here and its work does not
    // outlive the test.
    service.stop()
  }
}
