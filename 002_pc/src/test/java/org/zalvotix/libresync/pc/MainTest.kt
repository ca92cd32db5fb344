/*
 * Runs main in this process and in a separate one. The tests check the version output, the
 * hand-off of a second launch to a running instance through Control, and the size of the opened
 * window. The user.home property is pointed at a temporary directory when the class is built, so
 * every default PcPaths() and main itself resolve to that home.
 */
package org.zalvotix.libresync.pc

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
  /**
   * Set while the test instance is constructed, before any test body runs a default PcPaths() or
   * main.
   */
  private val home = Files.createTempDirectory("home").toFile().also { System.setProperty("user.home", it.path) }

  @Test
  fun versionPrintsAndReturns() {
    val out = ByteArrayOutputStream()
    val was = System.out
    System.setOut(PrintStream(out))
    // Restored in finally so that a throwing main can't leave System.out captured for the tests
    // that follow.
    try { main(arrayOf("--version")) } finally { System.setOut(was) }
    assertEquals("LibreSync 0.1.13", out.toString().trim())
  }

  @Test
  fun aSecondLaunchHandsItsWordToTheRunningOne() {
    val words = LinkedBlockingQueue<String>()
    // Holding the claim acts as the running instance, and each main call below should hand its
    // word to it. The words are compared as a set, so their order of arrival is not checked. Each
    // poll waits up to 5 seconds, and a missing word shows up as null in the set.
    Control.claim(PcPaths())!!.use { running ->
      listOf("show", "sync", "noop").forEach { w -> running.on(w) { words.add(w) } }
      main(arrayOf())
      main(arrayOf("--sync-now", "--background"))
      main(arrayOf("--background"))
      assertEquals(setOf("show", "sync", "noop"), List(3) { words.poll(5, TimeUnit.SECONDS) }.toSet())
    }
    // A background start with nothing set up returns at once and lets the lock go.
    main(arrayOf("--background"))
    // This claim is non-null only if the background main above released the lock, and the !! turns
    // a lock that was kept into a failure.
    Control.claim(PcPaths())!!.close()
  }

  @Test
  fun theWindowOpensAt760By720() {
    val display = System.getenv("DISPLAY")
    assertNotNull(display, "the tests run under Xvfb")
    val p = TestBox.launch(home)
    try {
      var tree = ""
      // Reads the window tree once a second for up to 90 seconds. On failure, the message holds
      // the last tree plus the program's own output file.
      val until = System.currentTimeMillis() + 90_000
      while (System.currentTimeMillis() < until && !TestBox.windowShown(tree)) {
        Thread.sleep(1_000)
        tree = TestBox.windows()
      }
      assertTrue(TestBox.windowShown(tree), tree + File(home, "out.txt").readText())
    } finally { p.destroyForcibly() }
  }
}
