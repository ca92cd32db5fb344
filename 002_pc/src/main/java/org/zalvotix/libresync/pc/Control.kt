/*
 * Keeps a single running instance and lets a second process signal it. claim takes a non-blocking
 * file lock, then binds a Unix socket. Its accept thread starts a daemon thread for each client.
 * send connects, writes one word and reports whether the reply was ok. Handlers registered with on
 * run on those client threads, after the reply has been written.
 */
package org.zalvotix.libresync.pc

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStreamReader
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap

// Single-instance guard: a file lock in the private runtime dir, plus a
// Unix control socket that accepts one-word commands registered via on().
class Control private constructor(
    private val lock: FileLock,
    private val channel: FileChannel,
    private val server: ServerSocketChannel?,   // null = socket setup failed
    private val socket: File?,
) : Closeable {
    /**
     * The accept thread starts in init, before any on call, so a command that arrives that early
     * finds no handler and gets unknown.
     */
    private val handlers = ConcurrentHashMap<String, () -> Unit>()
    fun on(word: String, f: () -> Unit) { handlers[word] = f }

    init {
        server?.let { ss ->
            Thread({
                while (ss.isOpen) {
                    // accept fails once close shuts the server, which ends this loop and its
                    // thread.
                    val c = try { ss.accept() } catch (e: Exception) { return@Thread }
                    Thread { c.use { serve(it) } }.apply { isDaemon = true; start() }
                }
            }, "libresync-control").apply { isDaemon = true; start() }
        }
    }

    private fun serve(s: SocketChannel) {
        // Only the first line counts, trimmed and cut to 32 characters. A read failure or
        // immediate end of stream drops the connection without a reply.
        val word = runCatching {
            BufferedReader(InputStreamReader(Channels.newInputStream(s), Charsets.UTF_8))
                .readLine()?.trim()?.take(32)
        }.getOrNull() ?: return
        val h = handlers[word]
        runCatching { s.write(ByteBuffer.wrap((if (h != null) "ok\n" else "unknown\n").toByteArray(Charsets.UTF_8))) }
        // The reply is sent before the handler runs, so a slow handler does not hold up send.
        // Exceptions thrown by the handler are swallowed.
        if (h != null) runCatching { h() }
    }

    override fun close() {
        // Each step is guarded on its own so one failure does not skip the rest. The lock is
        // released last, after the socket file is gone.
        runCatching { server?.close() }
        runCatching { socket?.delete() }
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    companion object {
        // null = another instance already holds the lock.
        fun claim(paths: PcPaths): Control? {
            val dir = PcPaths.privateDir(paths.runtime ?: paths.state)
            val ch = FileChannel.open(File(dir, "lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // tryLock returns null when another process holds the lock. An exception, such as an
            // overlapping lock within this JVM, is handled the same way.
            val lock = runCatching { ch.tryLock() }.getOrNull()    // non-blocking
            if (lock == null) { ch.close(); return null }
            val sock = File(dir, "control.sock")
            // If any step here fails, server is null: this instance still holds the lock but
            // accepts no commands.
            val server = runCatching {
                // refuse to follow a symlink; a stale socket file is removed
                if (Files.isSymbolicLink(sock.toPath())) error("symlink")
                Files.deleteIfExists(sock.toPath())
                ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply {
                    // A failed step closes the channel before the failure goes on.
                    try {
                        bind(UnixDomainSocketAddress.of(sock.toPath()))
                        Files.setPosixFilePermissions(sock.toPath(), PosixFilePermissions.fromString("rw-------"))
                    } catch (e: Exception) { close(); throw e }
                }
            }.getOrNull()
            return Control(lock, ch, server, sock)
        }

        /**
         * A failure to connect, write or read returns false, and so does any reply other than ok,
         * including unknown.
         */
        fun send(paths: PcPaths, word: String): Boolean = runCatching {
            SocketChannel.open(StandardProtocolFamily.UNIX).use { s ->
                s.connect(UnixDomainSocketAddress.of(File(paths.runtime ?: paths.state, "control.sock").toPath()))
                s.write(ByteBuffer.wrap((word + "\n").toByteArray(Charsets.UTF_8)))
                BufferedReader(InputStreamReader(Channels.newInputStream(s), Charsets.UTF_8))
                    .readLine() == "ok"
            }
        }.getOrDefault(false)
    }
}
