/*
 * Launches the program as its own process in background mode and works its tray only over the
 * D-Bus session bus. The test waits for the process's StatusNotifierItem to appear in the
 * watcher's registered list, reads menu labels through the DbusMenu interface, and sends click
 * events to open the window, pause, resume and quit. Each click is followed by polling, since the
 * program reacts on its own schedule. The finally block force-kills the process in case an
 * assertion fails before Quit ends it.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.libresync.pc.TestBox.until

/** The tray as the desktop reaches it: the session bus, with `stubs/session` as its watcher, and the box stand-in. */
class TrayTest {
  @Test
  fun theTrayMenuOpensPausesResumesAndQuitsWhenCalledOverTheSessionBus() {
    val home = Files.createTempDirectory("home").toFile()
    // Set up with the box, so a background start stays in the tray with the window hidden.
    PcPaths(home) { null }.let { paths -> TestBox.pair(Connect(paths, PcConfigStore(paths), PcKeys(paths))) }
    val p = TestBox.launch(home, "--background")
    // withShared(false) gives the test its own bus connection, which use closes at the end.
    DBusConnectionBuilder.forSessionBus().withShared(false).build().use { bus ->
      try {
        val watcher = bus.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", Properties::class.java)
        // The item's bus name is built from the child's pid with the suffix -1, the name the
        // watcher is expected to list.
        val item = "org.kde.StatusNotifierItem-${p.pid()}-1"
        // On timeout the program's captured output becomes the failure message.
        assertTrue(until(60) { item in watcher.Get<List<String>>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems") }) {
          File(home, "out.txt").readText()
        }
        val menu = bus.getRemoteObject(item, SniTray.MENU, DbusMenu::class.java)
        fun label(id: Int) = menu.GetGroupProperties(listOf(id), emptyList()).single().props["label"]?.value
        fun click(id: Int) = menu.Event(id, "clicked", Variant(""), UInt32(0))
        // Ids 3, 4, 5 and 7 are the entries checked here; matching their labels pins which id is
        // which for the clicks below.
        assertEquals(listOf("Open LibreSync", "Sync now", "Pause syncing", "Quit LibreSync"), listOf(3, 4, 5, 7).map(::label))
        assertFalse(TestBox.windowShown())
        click(3)
        assertTrue(until(30) { TestBox.windowShown() })

        click(5)
        assertTrue(until { label(5) == "Resume syncing" })
        // While paused, Sync now is expected to report enabled as false.
        assertEquals(false, menu.GetGroupProperties(listOf(4), emptyList()).single().props["enabled"]?.value)
        click(5)
        assertTrue(until { label(5) == "Pause syncing" })
        click(7)
        assertTrue(p.waitFor(30, TimeUnit.SECONDS))
      } finally { p.destroyForcibly() }
    }
  }
}
