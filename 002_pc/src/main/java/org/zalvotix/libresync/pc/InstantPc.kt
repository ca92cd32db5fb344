/*
 * Keeps one daemon thread per eligible pairing streaming from an ntfy server, and turns each
 * matching "changed" message into an onChange call. refresh reads the config, stops threads for
 * pairings no longer wanted and starts missing ones. Each thread in run claims a topic if needed
 * and tries the push addresses in turn. It reads the stream only after register has made sure the
 * phone holds the current endpoint. Connection state goes out through onState, successful
 * registrations are written back into the config, and stop sets a flag that refresh, run and the
 * read loop all check.
 */
package org.zalvotix.libresync.pc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.Request
import org.zalvotix.libresync.auth.LpClient
import org.zalvotix.libresync.core.Addresses
import org.zalvotix.libresync.core.FolderKind
import org.zalvotix.libresync.core.InstantSync
import org.zalvotix.push.Ntfy

/**
 * Instant sync for the desktop: a long-lived ntfy subscription per pairing that
 * reports each "changed" message through [onChange]. Only a nudge travels. The
 * ntfy topic is never written to a log line.
 */
class InstantPc(
    private val config: PcConfigStore,
    private val keys: PcKeys,
    private val log: PcLog,
    private val onChange: (id: String, kind: FolderKind?) -> Unit,
    private val onState: (id: String, live: Boolean) -> Unit,
) {
    /**
     * Maps a pairing id to its subscription thread; an entry may hold a thread that has already
     * returned, which refresh replaces.
     */
    private val streams = ConcurrentHashMap<String, Thread>()

    /**
     * Once set it is never cleared, so a stopped instance cannot be restarted by start or refresh.
     */
    @Volatile private var stopping = false

    fun start() = refresh()

    fun stop() {
        stopping = true
        streams.values.forEach { it.interrupt() }
        streams.clear()
    }

    /** Reconcile the subscriptions with the config: one thread per connected
     *  pairing with a live push registration while instant is on. */
    @Synchronized
    fun refresh() {
        if (stopping) return
        val cfg = config.get()
        // A pairing is eligible when instant is on and it is connected, has a live push
        // registration and has at least one push address. With instant off the set is empty, so
        // the loop below stops every thread.
        val want =
            if (!cfg.settings.instant) {
                emptySet()
            } else {
                cfg.sources
                    .filter {
                        it.link == PcSource.CONNECTED &&
                            it.pushLive && it.pushAddresses.isNotEmpty()
                    }
                    .map { it.id }
                    .toSet()
            }
        // Drop subscriptions that are no longer wanted.
        for ((id, t) in streams.entries.toList()) if (id !in want) {
            t.interrupt()
            streams.remove(id)
            onState(id, false)
        }
        // Starts a thread when none exists or the old one has returned, for example after run gave
        // up for lack of a passphrase; a live thread is left alone.
        for (id in want) if (streams[id]?.isAlive != true) {
            val t = Thread({ run(id) }, "libresync-instant")
            t.isDaemon = true
            t.start()
            streams[id] = t
        }
        // Switched off with lines still registered: take them out.
        if (!cfg.settings.instant) {
            // Each clear runs on its own daemon thread so the synchronized refresh does not wait
            // on the network. Every refresh with instant off repeats this for sources still marked
            // as sent.
            cfg.sources.filter { it.pushSent != null }.forEach { s ->
                Thread { forget(s) }.apply { isDaemon = true; start() }
            }
        }
    }

    private fun run(id: String) {
        // Doubles after every wait, capped at 300 s (5, 10, 20 … 300 s). An opened stream resets
        // it to 5 s.
        var backoff = 5_000L
        // Time of the last message seen, passed to streamUrl so a reconnect can start after it; it
        // is null on the first connect.
        var since: Long? = null
        // The base that answered last: try it first, then walk the rest in order.
        var good: String? = config.get().source(id)?.pushSent?.substringBeforeLast('/')
        while (!stopping && !Thread.currentThread().isInterrupted) {
            // Re-read on every pass so changed addresses, pins or a stored topic take effect. A
            // removed pairing or a missing passphrase ends the thread.
            val s = config.get().source(id) ?: return
            val pass = keys.password(id) ?: return // no passphrase: nothing to register with
            // No topic yet: claim one and save it.
            val topic =
                s.pushTopic ?: Ntfy.newTopic().also { t ->
                    config.update {
                        // Saved at once so later passes reuse the same topic instead of claiming a
                        // new one.
                        it.copy(sources = it.sources.map { x -> if (x.id == id) x.copy(pushTopic = t) else x })
                    }
                }
            val http = PcNet.client(s.pins)
            // Normalized bases in config order, except that the last base that answered moves to
            // the front: addresses [A, B, C] with good = B give [B, A, C]. A saved base that is no
            // longer listed is ignored.
            val candidates =
                s.pushAddresses.mapNotNull { Ntfy.normalizeBase(it) }.let { c -> (good?.takeIf { it in c })?.let { listOf(it) + c.filter { x -> x != it } } ?: c }
            var opened = false

            for (base in candidates) {
                if (stopping || Thread.currentThread().isInterrupted) return
                try {
                    val req =
                        Request.Builder()
                            .url(Ntfy.streamUrl(base, listOf(topic), since))
                            .header("User-Agent", "LibreSync")
                            .build()
                    // Long read timeout: an open stream is long-lived by design.
                    http.newBuilder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS).build()
                        .newCall(req).execute().use { r ->
                            if (!r.isSuccessful) return@use
                            val src = r.body.source()
                            // The stream is already open, so the phone is told only about a base
                            // that just answered. A refused registration drops this base and moves
                            // on.
                            if (!register(id, base, topic, pass)) return@use
                            opened = true
                            good = base
                            backoff = 5_000L
                            onState(id, true)
                            // Runs until stop, the server closing the stream, or a read throwing,
                            // which includes the 100 s read timeout when no line arrives.
                            while (!stopping) {
                                val line = src.readUtf8Line() ?: break
                                val e = Ntfy.parse(line) ?: continue
                                // Other event kinds and messages for other topics are skipped and
                                // do not move since.
                                if (e.kind != Ntfy.Kind.MESSAGE || e.topic != topic) continue
                                since = e.timeSec
                                // A missing payload parses as empty bytes; only Changed leads to a
                                // callback.
                                when (val p = InstantSync.parse(e.payload ?: ByteArray(0))) {
                                    is InstantSync.Push.Changed -> {
                                        // No secrets in the line: only the name.
                                        log.i("${s.serverName} says ${p.kind?.name?.lowercase() ?: "a folder"} changed")
                                        onChange(id, p.kind)
                                    }
                                    InstantSync.Push.Ignore -> Unit
                                }
                            }
                        }
                } catch (e: Exception) {
                    // Other failures fall through to the next base. An interrupt or stop ends the
                    // thread without reporting state.
                    if (stopping || e is InterruptedException) return
                }
                // Off the air: say so, then move up the list.
                onState(id, false)
                // A base that streamed and then dropped ends this pass, so the next pass starts
                // from that base after the backoff. A base that never opened lets the next one be
                // tried.
                if (opened) break
            }
            // An interrupt during the wait, from stop or refresh, ends the thread.
            try { Thread.sleep(backoff) } catch (_: InterruptedException) { return }
            backoff = (backoff * 2).coerceAtMost(300_000L)
        }
    }

    /** Hand the phone our ntfy line when [InstantSync.needsSend] says so. */
    private fun register(id: String, base: String, topic: String, pass: String): Boolean {
        val s = config.get().source(id) ?: return false
        val url = Ntfy.endpoint(base, topic)
        val send = InstantSync.needsSend(url, s.pushSent, s.pushSentAt, null, System.currentTimeMillis())
        if (!send) return true // what the phone was asked to connect to is unchanged
        val lp = LpClient(PcNet.client(s.pins, 30))
        // API candidates are tried in order. A call that throws moves to the next one, but the
        // first answer of any kind, even a refusal, ends the loop.
        for (api in Addresses.apiCandidates(s.api, s.addresses)) {
            val answer = try {
                lp.setPush(api, Credentials.basic(s.keyUser, pass), url, null, null)
            } catch (_: Exception) {
                continue
            }
            return when (answer) {
                is LpClient.Answer.Ok -> {
                    // Recording url and time lets needsSend skip a resend on later reconnects, and
                    // lets refresh clear it when instant is switched off.
                    config.update {
                        it.copy(
                            sources =
                                it.sources.map { x ->
                                    if (x.id == id) {
                                        x.copy(pushSent = url, pushSentAt = System.currentTimeMillis())
                                    } else {
                                        x
                                    }
                                },
                        )
                    }
                    true
                }
                is LpClient.Answer.Failed -> {
                    log.i("${s.serverName} refused the instant sync address: ${answer.message}")
                    false
                }
                else -> false
            }
        }
        // Reached when every candidate threw or there were none.
        return false
    }

    private fun forget(s: PcSource) {
        // Without a stored passphrase pushSent stays set, so the next refresh with instant off
        // tries again.
        val pass = keys.password(s.id) ?: return
        for (api in Addresses.apiCandidates(s.api, s.addresses)) {
            val answer =
                try {
                    LpClient(PcNet.client(s.pins, 30)).clearPush(api, Credentials.basic(s.keyUser, pass))
                } catch (_: Exception) {
                    continue
                }
            // Only Ok clears the record; any other answer moves on to the next candidate, unlike
            // register, which stops at the first answer.
            if (answer is LpClient.Answer.Ok) {
                config.update {
                    it.copy(sources = it.sources.map { x -> if (x.id == s.id) x.copy(pushSent = null, pushSentAt = 0) else x })
                }
                return
            }
        }
    }
}
