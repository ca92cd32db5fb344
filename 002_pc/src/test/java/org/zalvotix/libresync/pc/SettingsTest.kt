/*
 * Drives PcApp the way the settings window does and checks what lands on disk and in the
 * process-wide look. Each app() call builds a fresh PcApp over the same temporary home, so a
 * second call reads back what the first stored, as a restart would. Look holds global state, so
 * the after-each hook resets it to the defaults of PcSettings() before the next test runs.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.ui.Look
import org.zalvotix.libresync.pc.TestBox.until
import org.zalvotix.libresync.pc.ui.PcApp
import org.zalvotix.libresync.pc.ui.applyLook

/** The settings screen's choices and the open actions, through PcApp as the window calls them. */
class SettingsTest {
  /**
   * JUnit builds a new instance for each test, so every test gets its own temporary home.
   */
  private val paths = Files.createTempDirectory("home").toFile().let { h -> PcPaths(h) { null } }
  private fun app(): PcApp {
    val config = PcConfigStore(paths)
    val keys = PcKeys(paths)
    return PcApp(paths, config, Connect(paths, config, keys), Door(), SyncService(paths, config, keys, PcLog(paths.logFile)),
      PcLog(paths.logFile), CloudConnect(paths, config, keys))
  }

  @AfterEach
  fun plainLook() = applyLook(PcSettings())

  @Test
  fun eachSettingSurvivesARestartAndAutostartWritesAndRemovesItsEntry() {
    val chosen = PcSettings(autostart = false, instant = false, notify = false, parallel = 8, theme = "forest",
      background = "animated", checkEvery = "HOUR_1")
    // settings takes a function from the current settings to the new ones; this one ignores the
    // current value.
    app().settings { chosen }
    // Turning autostart off keeps the entry file but marks it Hidden=true, which desktop autostart
    // readers treat as disabled; turning it back on deletes the file.
    assertTrue(paths.autostartFile.readText().contains("Hidden=true"))
    assertFalse(Autostart.isOn(paths))

    // The next start reads them back, and Main applies the look.
    val again = app()
    assertEquals(chosen, again.cfg.settings)
    applyLook(again.cfg.settings)
    assertEquals("forest", Look.palette.id)
    again.settings { it.copy(autostart = true) }
    assertFalse(paths.autostartFile.exists())
  }

  @Test
  fun theOpenActionsHandTheirTargetsToXdgOpen() {
    val seen = File((System.getenv("STUBS_DIR") ?: "/tmp/libresync-stubs") + "/browser.log")
    val folder = Files.createTempDirectory("open").toFile().path
    // The nanoTime query makes the page unique per run, so a line left in the log by an earlier
    // run can't satisfy the check.
    val page = "https://localhost:8444/nextcloud/apps/files?from=${System.nanoTime()}"
    app().openFolder(folder)
    app().openWeb(page)
    assertTrue(until(20) { seen.exists() && seen.readLines().containsAll(listOf(folder, page)) }) { seen.readText() }
  }
}
