/*
 * Finds the door sockets under the runtime directory and talks to each one a line at a time.
 * sockets() lists candidate paths, servers() asks each in turn and merges their deployment rows,
 * and code() asks one chosen socket for a code. Both send through call(), which runs the exchange
 * on the shared daemon pool and gives up once its wait passes, so callers get null rather than an
 * exception.
 */
package org.zalvotix.libresync.pc

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.zalvotix.login.Choice
import org.zalvotix.login.LoginResult

/**
 * The shared login / approval door, reached over unix sockets in the runtime dir.
 *
 * Every door speaks one protocol: send a JSON request as one line, read one
 * line back.
 *
 * Two waits:
 *  - [servers] uses the short wait.
 *  - [code] uses the long wait, since approval waits for the person.
 *
 * Each call runs on [pool] and the reply is bounded in length, so a hung peer
 * cannot block the caller past its wait.
 */
class Door(
    private val runtimeDir: () -> File? = {
        System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.startsWith("/") }?.let(::File)
    },
) {
    companion object {
        const val SOCKET = "applogin.sock"

        // Wait for a `servers` reply. Without an answer in this, that door is skipped.
        const val SHORT_MS = 20_000L

        // Wait for a `code` reply.
        const val ASK_MS = 150_000L

        // Cap on one reply line, in bytes.
        const val MAX_LINE = 64 * 1024
    }

    // Cached, so each concurrent call gets a thread made on demand; daemon threads do not keep the
    // JVM alive while an exchange is still blocked.
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "libresync-door").apply { isDaemon = true }
    }

    /** Every existing door socket in the runtime dir, the `zalvotix` one first. */
    fun sockets(): List<File> {
        // The default supplier gives null when XDG_RUNTIME_DIR is unset or not absolute, which
        // means there are no doors.
        val rt = runtimeDir() ?: return emptyList()
        // listFiles gives null on an unreadable directory, and orEmpty turns that into an empty
        // list. sortedBy is stable, so if listFiles returns a, zalvotix, b the result is
        // zalvotix, a, b.
        return rt.listFiles()
            ?.filter { it.isDirectory && it.name != "libresync" }
            ?.map { File(it, SOCKET) }
            ?.filter(File::exists)
            .orEmpty()
            .sortedBy { if (it.parentFile.name == "zalvotix") 0 else 1 }
    }

    // Rescans the directory on every read.
    val open: Boolean get() = sockets().isNotEmpty()

    /**
     * The deployments behind every reachable door.
     *
     * Distinct doors may name the same deployment. Keep one row, from the first
     * door that named it, so the `zalvotix` directory wins. Rows for different
     * people on one deployment survive.
     *
     * Null means no reply was knowable. An empty list means every reachable reply
     * was empty.
     */
    fun servers(): List<Pair<File, Choice>>? {
        // Set only once a reply parses, so a door answering with an empty list still counts as
        // reached.
        var reachedAny = false
        val servers = mutableListOf<Pair<File, Choice>>()
        sockets().forEach { socket ->
            val request = JSONObject().put("method", "servers")
            val reply = call(socket, request, SHORT_MS) ?: return@forEach
            val parsed = LoginResult.parseServers(reply) ?: return@forEach
            reachedAny = true
            parsed.forEach { choice ->
                if (servers.none { it.second.serverId == choice.serverId && it.second.person == choice.person }) {
                    servers += socket to choice
                }
            }
        }
        return if (reachedAny) servers else null
    }

    /** Ask for the code once the person has chosen who they are. */
    fun code(socket: File, choice: Choice, device: String): LoginResult.Code {
        // The person goes along, so a door with several people on one deployment can tell which
        // one was chosen.
        val req = JSONObject().put("method", "code").put("server", choice.serverId)
            .put("person", choice.person).put("device", device)
        // Timeouts, connect errors and blank replies all arrive here as null.
        val reply = call(socket, req, ASK_MS) ?: return LoginResult.Code.Failed(LoginResult.E_UNREACHABLE)
        return LoginResult.parseCode(reply)
    }

    /** One request, one reply line, or null on failure, timeout or a blank reply. */
    fun call(socket: File, request: JSONObject, waitMs: Long): String? {
        // A timeout, an I/O error wrapped by the future and an interruption all end as null. On any
        // of them the exchange is cancelled, which interrupts its thread and closes its channel.
        var task: Future<String?>? = null
        return try {
            pool.submit<String?> {
                // use closes the channel when the block ends, also on error.
                SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
                    ch.connect(UnixDomainSocketAddress.of(socket.toPath()))
                    ch.write(ByteBuffer.wrap((request.toString() + "\n").toByteArray(Charsets.UTF_8)))
                    val ins = Channels.newInputStream(ch)
                    val line = ByteArrayOutputStream()
                    // Reads one byte at a time until MAX_LINE bytes, EOF or a newline; the newline
                    // is dropped, and a longer reply is cut at the cap rather than rejected.
                    while (line.size() < MAX_LINE) {
                        val c = ins.read()
                        if (c < 0 || c == '\n'.code) break
                        line.write(c)
                    }
                    // A peer that closes without sending anything yields null.
                    line.toString(Charsets.UTF_8).ifBlank { null }
                }
            }.also { task = it }.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) { task?.cancel(true); null }
    }

}
