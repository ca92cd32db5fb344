package org.zalvotix.libresync.pc

import java.io.File
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The box stand-in that `stubs/start` brings up, as the tests reach it. */
object TestBox {
  val address = "https://localhost:" + (System.getenv("BOX_PORT") ?: "8443")

  /** A pairing code, asked for with the person's password as the box's Devices page would. */
  fun pairingCode(fp: String): String {
    val req = Request.Builder().url("$address/api/codes").header("Authorization", Credentials.basic("ann", "ann-box-password"))
      .post("""{"kind":"pair"}""".toRequestBody("application/json".toMediaType())).build()
    return PcNet.client(setOf(fp)).newCall(req).execute().use { JSONObject(it.body.string()).getString("code") }
  }

  /** Pairs [connect] with the box, trusting its fingerprint. */
  fun pair(connect: Connect): PcSource {
    val fp = (connect.withCode(address, "ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-23") as Connect.Outcome.AskTrust).fingerprint
    return (connect.withCode(address, pairingCode(fp), setOf(fp)) as Connect.Outcome.Done).source
  }

  /** Starts the program in its own process, with [home] as its home, as the desktop would. */
  fun launch(home: File, vararg args: String): Process =
    ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-Duser.home=$home",
      "-cp", System.getProperty("java.class.path"), "org.zalvotix.libresync.pc.MainKt") + args)
      .apply { environment()["HOME"] = home.path; environment().remove("XDG_RUNTIME_DIR") }
      .redirectErrorStream(true).redirectOutput(File(home, "out.txt")).start()

  /** The X window tree, and whether it holds the program's window at its 760x720 size. */
  fun windows(): String = ProcessBuilder("xwininfo", "-root", "-tree").start().inputStream.bufferedReader().readText()
  fun windowShown(tree: String = windows()) = Regex("\"LibreSync\".*760x720").containsMatchIn(tree)

  /** Waits up to [seconds] for [ok]. */
  fun until(seconds: Int = 10, ok: () -> Boolean): Boolean {
    repeat(seconds * 10) { if (ok()) return true; Thread.sleep(100) }
    return ok()
  }
}
