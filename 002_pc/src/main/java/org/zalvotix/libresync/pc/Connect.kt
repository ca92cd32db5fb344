/*
 * Adds a ZalvoTix server as a sync source on this computer and removes one again. Both ways of
 * connecting (a login code from the app through `door`, or a typed pairing code) run through
 * `enrol`. `enrol` discovers the server's api, asks it for an enrolment, and hands the result to
 * `finish`. `finish` asks `/me` who the user is, then writes the source, its password (through
 * `keys`) and its folder pairs in one `config.update`. `disconnect` reverses this: it tells the
 * server if it can, then drops the key, the source and the pairs.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.Credentials

import org.zalvotix.libresync.auth.LpClient
import org.zalvotix.libresync.auth.Trust
import org.zalvotix.libresync.core.DiscoveryUrls
import org.zalvotix.libresync.core.LpBox
import org.zalvotix.libresync.core.LpDiscovery
import org.zalvotix.libresync.core.LpEnrolment
import org.zalvotix.libresync.core.LpMe
import org.zalvotix.libresync.core.PairCode
import org.zalvotix.libresync.core.SharedState
import org.zalvotix.libresync.core.StorageLayout
import org.zalvotix.login.Choice
import org.zalvotix.login.LoginResult

/**
 * Adds a ZalvoTix server to this computer: through the ZalvoTix app, or with a pairing code
 * from the Devices page.
 */
class Connect(
	private val paths: PcPaths,
	private val config: PcConfigStore,
	private val keys: PcKeys,
	private val door: Door = Door(),
) {

	/**
	 * What `viaApp` and `withCode` return; every expected failure becomes a `Failed` with a
	 * message for the user instead of an exception.
	 */
	sealed class Outcome {
		/**
		 * The stored source together with the `/me` answer it was built from.
		 */
		data class Done(val source: PcSource, val me: LpMe) : Outcome()
		/** The server was reached, but its certificate is not trusted yet. */
		data class AskTrust(val fingerprint: String) : Outcome()
		/**
		 * `message` is user-facing text, ready to show as is.
		 */
		data class Failed(val message: String) : Outcome()
	}

	/** Connects with a login code handed out by the ZalvoTix app. */
	fun viaApp(socket: File, choice: Choice): Outcome {
		// The same computer name is looked up again in `finish` for the folder pairs.
		val computer = PcNet.computerName()
		return when (val code = door.code(socket, choice, computer)) {
			is LoginResult.Code.Granted -> {
				// The fingerprints the app and the choice already trust.
				val pins = setOfNotNull(
					code.fp.takeIf { it.isNotBlank() },
					choice.fp.takeIf { it.isNotBlank() },
				)
				// Both fingerprints are pinned for discovery and the login call, and `finish`
				// stores them with the source.
				enrol(choice.address, pins) { client, api ->
					client.login(api, code.code, PcNet.device())
				}
			}
			// Nothing was tried against the server, so there is nothing to retry automatically.
			LoginResult.Code.ApprovalNeeded ->
				Outcome.Failed("Allow LibreSync in the ZalvoTix app, then try again.")
			is LoginResult.Code.Failed -> Outcome.Failed(
				when (code.error) {
					LoginResult.E_UNREACHABLE -> "The ZalvoTix app didn't answer. Is it still open?"
					LoginResult.E_NOT_RUNNING -> "${choice.serverName} doesn't offer shared folders to you yet."
					LoginResult.E_NOT_SIGNED_IN ->
						"The ZalvoTix app isn't signed in to ${choice.serverName} any more. " +
							"Sign in there first."
					LoginResult.E_REFUSED -> "The ZalvoTix app didn't allow it."
					else -> "The ZalvoTix app couldn't sign LibreSync in."
				},
			)
		}
	}

	/**
	 * Adds a computer with a pairing code from the Devices page.
	 *
	 * @param address what the user typed for this server
	 */
	fun withCode(address: String, code: String, pins: Set<String> = emptySet()): Outcome {
		// Separators and case are dropped first, so "abcd-efgh…" with 26 letters and digits in any
		// grouping passes; anything else fails before the network is touched.
		val clean = code.uppercase().filter { it.isLetterOrDigit() }
		if (clean.length != PairCode.LENGTH) return Outcome.Failed("A pairing code has 26 letters and digits.")

		return enrol(address, pins) { client, api ->
			client.pair(api, clean, PcNet.device())
		}
	}

	/**
	 * Finds the server behind an address, asks it to enrol this computer, and stores the result.
	 */
	private fun enrol(
		/** As typed for this server. */
		address: String,
		pins: Set<String>,
		ask: (LpClient, String) -> LpClient.Answer<LpEnrolment>,
	): Outcome {
		// No candidate URL means the text can't be a server address, so no client is built.
		val bases = DiscoveryUrls.candidates(address)
		if (bases.isEmpty()) return Outcome.Failed("That doesn't look like a server address.")

		// One client with the given pins serves discovery, the enrolment call and `/me`.
		val client = LpClient(PcNet.client(pins))

		return try {
			var found: LpDiscovery? = null
			var lastError: IOException? = null
			// The first address that answers wins.
			for (base in bases) {
				try {
					// A success clears `lastError`, so an earlier failed candidate doesn't abort
					// the run.
					found = client.discover(base)
					lastError = null
				} catch (e: IOException) {
					// An untrusted certificate ends the search instead of trying the next address.
					if (Trust.untrustedIn(e) != null) throw e
					lastError = e
					// Moves on to the next candidate; if every candidate throws, `lastError` holds
					// the last failure and is rethrown below for the outer catch.
					continue
				}
				// Reached on the first candidate that doesn't throw, even if `discover` gave null.
				break
			}
			lastError?.let { throw it }

			// Null here means the answering address returned no discovery data.
			val d = found
				?: return Outcome.Failed("That server doesn't offer LibreSync. Is it a ZalvoTix?")

			// Each non-`Ok` answer ends the call with its own message, so `finish` only ever sees
			// a real enrolment.
			val e = when (val got = ask(client, d.api)) {
				is LpClient.Answer.Ok -> got.value
				is LpClient.Answer.Refused ->
					return Outcome.Failed(got.message ?: "That code doesn't work. It may have run out: get a new one.")
				LpClient.Answer.TooMany -> return Outcome.Failed("Too many tries. Wait ten minutes, then try again.")
				// Use the server's own words when it gave any.
				is LpClient.Answer.NotReady -> return Outcome.Failed(
					got.why.message
						?: if (got.why.notSetUp) "Shared folders aren't turned on on ${d.serverName} yet."
						else "${d.serverName} is still setting up its shared folders. Try again in a few minutes.",
				)
				LpClient.Answer.Gone -> return Outcome.Failed("That took too long and the server gave up. Try again.")
				else -> return Outcome.Failed("${d.serverName} couldn't add this computer. Try again in a minute.")
			}

			// Passes the pins through so the stored source keeps trusting the same certificates.
			finish(e, d.api, d.serverId, d.serverName, pins, client)
		} catch (e: IOException) {
			// The certificate's fingerprint goes back to the caller instead of a plain error.
			Trust.untrustedIn(e)?.let { return Outcome.AskTrust(it.fingerprint) }
			Outcome.Failed(reachText(e))
		}
	}

	/**
	 * Turns an enrolment into a stored source: asks the server who this is, then stores the source,
	 * its password and its folder pairs. Pairs already stored keep their settings.
	 */
	private fun finish(
		e: LpEnrolment,
		/** The api discovery found, used when the enrolment names none. */
		discoveredApi: String,
		serverId: String,
		serverName: String,
		/** The pins to store with the source. */
		pins: Set<String>,
		client: LpClient,
	): Outcome {
		// The enrolment's api, else the one discovery found.
		val via = e.api ?: discoveredApi
		// The enrolment's username and password become a Basic authorization header for `/me`.
		val authorization = Credentials.basic(e.username, e.password)

		// If this fails, nothing has been written yet: neither `keys` nor `config` has been
		// touched.
		val me = when (val got = client.me(via, authorization)) {
			is LpClient.Answer.Ok -> got.value
			else -> return Outcome.Failed(
				"$serverName added this computer but didn't say which folders you have. Try again.",
			)
		}

		// The enrolment's WebDAV address, else the one /me gives.
		val dav = e.dav
			?: me.shared.dav
			?: return Outcome.Failed("$serverName has no shared folders for you yet.")

		val computer = PcNet.computerName()

		var saved: PcSource? = null
		// The source, key and pairs are all built inside this one update; `saved` carries the
		// source out of the lambda.
		config.update { cfg ->
			// The same server and the same person are the same source, whatever address reached it.
			val existing = cfg.sources.firstOrNull {
				// Matching on server id and username means reconnecting through another address
				// updates the source instead of adding a second one.
				it.serverId == serverId && it.username == me.person.username
			}

			// Reuse the existing id, otherwise build one from the server id and the username.
			val id = existing?.id ?: run {
				// Example: serverId "a1:b2-c3" and username "ann.lee" give "lp-a1b2c3-annlee"; a
				// serverId with no letters or digits gives "lp-server-…".
				val host = serverId.filter { it.isLetterOrDigit() }.take(16).ifBlank { "server" }
				"lp-$host-${me.person.username.filter { it.isLetterOrDigit() }.take(16)}"
			}

			// Reuse the existing folder, or pick one no other source uses.
			val serverDir = existing?.folder
				?: StorageLayout.uniqueServerDir(serverName, cfg.sources.map { it.folder })

			// `primaryDav` is set to the same address as `dav`.
			val source = PcSource(
				id = id,
				serverId = serverId,
				serverName = serverName,
				person = me.person.name.ifBlank { me.person.username },
				username = me.person.username,
				keyUser = e.username,
				api = via,
				dav = dav,
				primaryDav = dav,
				// The addresses from /me lead; the enrolment's are the fallback.
				addresses = me.addresses.ifEmpty { e.addresses },
				pins = pins,
				folder = serverDir,
				pushLive = me.push?.live ?: false,
				pushAddresses = me.push?.addresses.orEmpty(),
				box = LpBox.of(id, serverName, me).encode(),
			)
			saved = source
			// The password is stored under the source id, so a reconnect replaces the old one.
			keys.put(id, e.password)

			// The pairs already stored for this source.
			val kept = cfg.pairsOf(id)
			// Pairs for the folders the server offers, once its shared folders are ready.
			val found = if (me.shared.state == SharedState.READY)
				// When the shared folders aren't READY, the list is empty, and the replace below
				// leaves this source with no pairs.
				me.shared.folders.map { PcFolders.pairFor(it, me.shared.folders, id, serverDir, computer, paths) }
			else emptyList()

			// An existing pair keeps its settings and takes the server's name and permission.
			val pairs = found.map { fresh ->
				val row = kept.firstOrNull { it.id == fresh.id }
				// Kept pairs are matched by id; stored pairs the server no longer offers are
				// dropped.
				row?.copy(name = fresh.name, canChange = fresh.canChange) ?: fresh
			}

			// Replace this source and its pairs.
			cfg.copy(
				sources = cfg.sources.filter { it.id != id } + source,
				pairs = cfg.pairs.filter { it.source != id } + pairs,
			)
		}

		// `saved` is set inside `update`'s lambda, so the compiler cannot see it is non-null here.
		return Outcome.Done(saved!!, me)
	}

	/**
	 * Removes a source from this computer, and tells its server to forget this computer when it can.
	 * The key and the source are dropped whatever the server answered.
	 *
	 * @return null when done or when there was no such source, else a message saying the server
	 *         couldn't be told
	 */
	fun disconnect(sourceId: String): String? {
		// An unknown id counts as done.
		val source = config.get().source(sourceId) ?: return null
		// Without a stored password the server isn't contacted, so the result is the "couldn't be
		// told" message.
		val password = keys.password(sourceId)
		var told = false

		// A cloud source has no server to tell.
		if (source.isCloud) {
			// The key goes before the config entry, the same order as for server sources below.
			keys.remove(sourceId)
			config.update { c ->
				c.copy(sources = c.sources.filter { it.id != sourceId },
					pairs = c.pairs.filter { it.source != sourceId })
			}
			return null
		}

		// Try every known address; one answer is enough.
		if (password != null) {
			// The main api goes first, then each address's api; an address without one is skipped.
			val apis = listOf(source.api) + source.addresses.mapNotNull { it.api }
			for (api in apis) {
				// Any exception becomes null, so that address is passed over and the next one is
				// tried.
				val answer = runCatching {
					LpClient(PcNet.client(source.pins, 30L))
						.removeSelf(api, source.keyUser, password)
				}.getOrNull()
				// `SignedOut` also counts as told: the server no longer accepts this key.
				if (answer is LpClient.Answer.Ok || answer is LpClient.Answer.SignedOut) { told = true; break }
			}
		}

		// Reached whatever the server answered, so the local removal always happens.
		keys.remove(sourceId)
		config.update { c ->
			c.copy(sources = c.sources.filter { it.id != sourceId },
				pairs = c.pairs.filter { it.source != sourceId })
		}
		return if (told) null
		else "${source.serverName} couldn't be told. Remove this computer there, on your Devices page."
	}

	companion object {
		/**
		 * Chooses a message from the exception type alone; any other IOException gets the generic
		 * text.
		 */
		fun reachText(e: Exception): String = when {
			e is UnknownHostException -> "That address wasn't found. Check it, and that this computer is online."
			// A timeout or a refused connection points at the network between here and the server.
			e is SocketTimeoutException || e is ConnectException ->
				"Couldn't reach the server from here. Is this computer on the same network, or on its VPN?"
			else -> "Couldn't reach the server. Check this computer is online."
		}
	}
}
