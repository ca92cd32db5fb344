package org.zalvotix.libresync.pc

import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.libresync.pc.TestBox.until
import org.zalvotix.libresync.pc.ui.PcApp

/** Signs in to the cloud stand-in that `stubs/start` brings up, from the add-server screen. */
class CloudTest {
  private val cloud = "https://localhost:" + (System.getenv("CLOUD_PORT") ?: "8444")
  private val paths = Files.createTempDirectory("home").toFile().let { h -> PcPaths(h) { null } }
  private val config = PcConfigStore(paths)
  private val keys = PcKeys(paths)
  private val service = SyncService(paths, config, keys, PcLog(paths.logFile))
  private val connect = Connect(paths, config, keys)
  private val app = PcApp(paths, config, connect, Door(), service, PcLog(paths.logFile), CloudConnect(paths, config, keys))

  private fun addTrusted(address: String) {
    app.addCloudAddress(address)
    assertTrue(until { app.askTrust != null }) { app.problem }
    app.trust(app.askTrust!!.first)
  }

  private fun foundFolders(): List<String> {
    assertTrue(until(20) { app.screen is PcApp.Screen.Found })
    return config.get().pairsOf((app.screen as PcApp.Screen.Found).sourceId).map { it.name }.sorted()
  }

  @AfterEach
  fun stop() = service.stop()

  @Test
  fun theBrowserFlowReachesFoundWithTheAccountsFolders() {
    addTrusted("$cloud/nextcloud")
    assertTrue(until { app.cloudWaiting != null })
    assertEquals(listOf("Documents", "Music", "Photos"), foundFolders())
    assertNull(app.cloudWaiting)
    val source = config.get().sources.single()
    assertEquals("Nextcloud", source.product)
    // The trusted certificate is kept, so the account's syncs reach it too.
    assertTrue(source.pins.isNotEmpty())
  }

  @Test
  fun theCloudAppTheBoxOffersIsAddedThroughTheBrowserFlowAndThenNoLongerOffered() {
    val box = TestBox.pair(connect)
    app.reload()
    app.addCloudApp(box.id, app.offers(box.id).single())
    assertTrue(until { app.askTrust != null }) { app.problem }
    app.trust(app.askTrust!!.first)
    assertEquals(listOf("Documents", "Music", "Photos"), foundFolders())
    assertEquals("Nextcloud on Box", config.get().source((app.screen as PcApp.Screen.Found).sourceId)!!.serverName)
    app.start()
    assertEquals(PcApp.Screen.Home, app.screen)
    assertTrue(app.offers(box.id).isEmpty())
  }

  @Test
  fun aPasswordReachesFoundAndAWrongOneIsRefused() {
    addTrusted("$cloud/owncloud")
    assertTrue(until { app.askPassword != null })
    val ask = app.askPassword!!
    app.cloudPassword(ask.server, "ann", "not-hers")
    assertTrue(until { app.problem != null })
    assertEquals("That user name or app password was not accepted.", app.problem)
    app.cloudPassword(ask.server, "ann", "ann-cloud-password")
    assertEquals(listOf("Documents", "Music", "Photos"), foundFolders())
    assertEquals("ownCloud", config.get().sources.single().product)
  }

  @Test
  fun aCancelledBrowserFlowAddsNothing() {
    addTrusted("$cloud/nextcloud")
    assertTrue(until { app.cloudWaiting != null })
    app.cancelCloud()
    Thread.sleep(4000)
    assertNull(app.cloudWaiting)
    assertTrue(config.get().sources.isEmpty())
  }

  @Test
  fun aDismissedTrustPromptLeavesTheNextTrustToTheCodeThatAskedForIt() {
    app.addCloudAddress("$cloud/nextcloud")
    assertTrue(until { app.askTrust != null }) { app.problem }
    app.askTrust = null
    app.pairWithCode(TestBox.address, "ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-23")
    assertTrue(until { app.askTrust != null })
    app.trust(app.askTrust!!.first)
    assertTrue(until { app.problem != null })
    assertEquals("That code isn't known here, or it has run out. Get a new one.", app.problem)
  }
}
