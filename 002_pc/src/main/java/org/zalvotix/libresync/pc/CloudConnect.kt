/*
 * Works out how to sign in to a Nextcloud or ownCloud server, then saves the account and its
 * folders into the desktop config. start probes each candidate address and picks one of four
 * paths: a browser login flow, an app password, trusting a certificate, or a failure message.
 * After a Browser result, the caller calls poll repeatedly until it returns an Outcome;
 * withPassword checks the credentials directly instead. Both end in save, which lists the
 * account's WebDAV folders and drops shared views. It then rewrites the cloud source and its
 * folder pairs in one config update, storing the app password in the keys store under the source
 * id.
 */
package org.zalvotix.libresync.pc

import java.io.IOException
import java.net.URI

import okhttp3.OkHttpClient

import org.zalvotix.cloudsignin.LoginFlow
import org.zalvotix.libresync.auth.ProbeResult
import org.zalvotix.libresync.auth.ServerAddress
import org.zalvotix.libresync.auth.ServerProbe
import org.zalvotix.libresync.auth.ServerRefusedException
import org.zalvotix.libresync.auth.Trust
import org.zalvotix.libresync.core.CloudApps
import org.zalvotix.libresync.core.FolderDefaults
import org.zalvotix.libresync.core.FolderKind
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.LpAddress
import org.zalvotix.libresync.core.LpBox
import org.zalvotix.libresync.core.LpFileApp
import org.zalvotix.libresync.core.ServerFolder
import org.zalvotix.libresync.core.SharedViews
import org.zalvotix.libresync.core.StorageLayout
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.webdav.AuthRejectedException
import org.zalvotix.libresync.webdav.BasicAuth
import org.zalvotix.libresync.webdav.WebDavClient

/**
 * Signs this app in to a Nextcloud or ownCloud server from the desktop, and
 * files the server's folders as pairs.
 */
class CloudConnect(
    private val paths: PcPaths,
    private val config: PcConfigStore,
    private val keys: PcKeys,
) {
    /** One in-flight browser sign-in. [openUrl] is what to open in the browser. */
    class Flow(
        val server: String,
        val app: LpFileApp?,
        val from: String?,
        val session: LoginFlow.Session,
        val sso: Boolean,
        val openUrl: String,
        internal val http: OkHttpClient,
        internal val pins: Set<String>,
    ) {
        /**
         * Falls back to "Nextcloud" when the sign-in was not started for a known cloud app.
         */
        val title: String get() = app?.title ?: "Nextcloud"
    }

    /**
     * The answer start gives; each case tells the caller what to show or ask next.
     */
    sealed class Start {
        /** Finish in the browser; poll for the app password. */
        data class Browser(val flow: Flow) : Start()

        /** No Nextcloud login flow: take a user name and an app password. */
        data class NeedsPassword(val server: String, val product: String?, val why: String) : Start()

        /** A server whose certificate isn't trusted yet. Ask the person to trust it. */
        data class AskTrust(val address: String, val fingerprint: String) : Start()

        /**
         * Carries a sentence meant to be shown to the person as it stands.
         */
        data class Failed(val message: String) : Start()
    }

    sealed class Outcome {
        /** Connected, and the folders are filed as pairs. */
        data class Done(val source: PcSource) : Outcome()
        /**
         * Carries a sentence meant for the person, sometimes the raw exception message when that
         * is shorter than 160 characters.
         */
        data class Failed(val message: String) : Outcome()
    }

    /** The cloud apps this source's box offers, given the cloud sources already added. */
    fun offers(cfg: PcConfig, sourceId: String): List<LpFileApp> =
        offers(cfg.source(sourceId), cfg.sources)

    /** The cloud app a typed address belongs to, among the boxes of the non-cloud sources. */
    fun appAt(cfg: PcConfig, typed: String): LpFileApp? =
        CloudApps.appAt(typed, cfg.sources.filter { !it.isCloud }.mapNotNull { LpBox.decode(it.box) })?.second

    /**
     * Probes each candidate address and says how to sign in: in the browser,
     * with an app password, after trusting a certificate, or not at all.
     */
    fun start(address: String?, app: LpFileApp?, from: String?, pins: Set<String> = emptySet()): Start {
        // With an app, its candidate addresses are tried in order; otherwise the typed text is
        // parsed, or used trimmed if parsing fails, and blank text yields no candidate.
        val addresses = if (app != null) CloudApps.candidates(app)
            else listOfNotNull(address?.let { ServerAddress.parse(it) ?: it.trim().takeIf(String::isNotEmpty) })
        if (addresses.isEmpty()) return Start.Failed("That doesn't look like a server address.")
        // One client with the given pins serves every probe and is kept in the Flow, so poll talks
        // to the server through the same client.
        val http = PcNet.client(pins)
        // A refusal from any candidate wins over the other errors.
        var problem: Exception? = null
        // Remembers the candidate named in the final fallback message.
        var last = addresses.first()
        for (at in addresses) {
            last = at
            try {
                val probe = ServerProbe(http).probe(at)
                // The first candidate whose probe does not throw decides the result, and later
                // candidates are not tried.
                if (probe.method == ProbeResult.Method.NEXTCLOUD_LOGIN_FLOW) {
                    val session = LoginFlow(http, appName = "LibreSync").start(at)
                    // Single sign-on counts as offered if either the candidate or the app's own
                    // address reports it.
                    val sso = ServerProbe(http).nextcloudSso(at) || (app?.address?.let { ServerProbe(http).nextcloudSso(it) } ?: false)
                    return Start.Browser(Flow(at, app, from, session, sso,
                        CloudApps.browserLoginUrl(session.loginUrl, at, app?.address), http, pins))
                }
                // Any probe method other than the login flow ends here, for example "This server
                // signs in with an app password." when neither the app title nor the product is
                // known.
                return Start.NeedsPassword(at, probe.product, "${app?.title ?: probe.product ?: "This server"} signs in with an app password.")
            } catch (e: Exception) {
                // An untrusted certificate stops the loop at once, so later candidates are not
                // probed.
                Trust.untrustedIn(e)?.let { return Start.AskTrust(at, it.fingerprint) }
                // Once a refusal is stored it stays; other errors overwrite each other. With
                // candidates A refused and B timing out, problem remains A's refusal.
                if (problem !is ServerRefusedException) problem = e
            }
        }
        // A refusal is explained by whether the app has a VPN address; other I/O errors get
        // Connect's reach text.
        val message = when {
            problem is ServerRefusedException && app?.vpnAddress == null ->
                "${app?.title ?: "That server"} turned this computer away. It lets sync apps in only at home or over your server's VPN: connect to one and try again."
            problem is ServerRefusedException ->
                "${app?.title} turned this computer away, and its VPN address did not answer. Turn your VPN on, then try again."
            problem is IOException ->
                Connect.reachText(problem)
            else -> "Couldn't reach ${app?.title ?: last}. Check this computer is online, then try again."
        }
        return Start.Failed(message)
    }

    /** Polls a browser sign-in once. Null until the sign-in is done. */
    fun poll(f: Flow): Outcome? {
        // Any error while polling reads as "not done yet", so the caller simply polls again later.
        val login = try {
            LoginFlow(f.http, appName = "LibreSync").poll(f.session)
        } catch (_: Exception) {
            return null
        }
        if (login !is LoginFlow.Poll.Done) return null
        // Prefers the server address the login reports, falling back to the one that was probed.
        val server = ServerAddress.parse(login.server) ?: f.server
        // Extra routes are built only when the sign-in came from a known app; a bare address gets
        // none.
        val routes = f.app?.let { CloudApps.routes(it, server) { given -> WebDavClient.accountRootFor(given, login.loginName) } } ?: emptyList()
        // The product is always "Nextcloud" here, so the saved title becomes "Nextcloud".
        return save(server, login.loginName, login.appPassword, "Nextcloud", f.from, routes, f.http, f.pins)
    }

    /** Connects with a user name and an app password, for a server with no login flow. */
    fun withPassword(address: String, user: String, password: String, from: String? = null, pins: Set<String> = emptySet()): Outcome {
        val server = ServerAddress.parse(address) ?: return Outcome.Failed("That doesn't look like a server address.")
        // User name and password are trimmed before every use below, so surrounding spaces never
        // reach the server.
        if (user.isBlank() || password.isBlank()) return Outcome.Failed("Type the user name and the app password.")
        val http = PcNet.client(pins)
        return try {
            // Checks the credentials before anything is saved; a rejection lands in the
            // AuthRejectedException branch.
            WebDavClient(http, server, user.trim(), "/", BasicAuth(user.trim(), password.trim())).checkAccess()
            // The product lookup is best effort: a failed probe gives null, and the label then
            // defaults to Nextcloud.
            val product = try { ServerProbe(http).probe(server).product } catch (_: Exception) { null }
            // Looks for the app among the boxes of the non-cloud sources, the same way appAt does.
            val app = appAt(config.get(), server)
            val routes = app?.let { CloudApps.routes(it, server) { given -> WebDavClient.accountRootFor(given, user.trim()) } } ?: emptyList()
            save(server, user.trim(), password.trim(), product ?: "Nextcloud", from, routes, http, pins)
        } catch (_: AuthRejectedException) {
            Outcome.Failed("That user name or app password was not accepted.")
        } catch (e: IOException) {
            // A message under 160 characters is shown as is; otherwise Connect's reach text is
            // used.
            if (Trust.untrustedIn(e) != null) Outcome.Failed("This server's certificate isn't one this computer trusts.")
            else Outcome.Failed(e.message?.takeIf { it.length < 160 } ?: Connect.reachText(e))
        }
    }

    private fun save(
        server: String, loginName: String, appPassword: String, product: String, from: String?,
        routes: List<LpAddress>, http: OkHttpClient, pins: Set<String>,
    ): Outcome {
        // Folders are listed before the config is touched, so a listing failure leaves the saved
        // config unchanged.
        val dav = WebDavClient.accountRootFor(server, loginName)
        val names = try {
            WebDavClient(http, dav, "/", BasicAuth(loginName, appPassword)).listFolders()
        } catch (e: Exception) {
            return Outcome.Failed(e.message?.takeIf { it.length < 160 } ?: "Couldn't list the folders. Try again.")
        }

        val boxes = config.get().sources.filter { !it.isCloud }.mapNotNull { LpBox.decode(it.box) }
        // Shared views are compared case-insensitively, so a folder named "Shared" is dropped when
        // the view is listed as "shared".
        val shared = SharedViews.views(names, SharedViews.ownerOf(server, from, boxes)).map { it.lowercase() }.toSet()
        val own = names.filter { it.name.lowercase() !in shared }
        val computer = PcNet.computerName()

        var made: PcSource? = null
        config.update { cfg ->
            val existing = cfg.sources.firstOrNull {
                // An account is the same when its origin and login name match, and then its id,
                // folder, pins and origin source are reused.
                it.isCloud && it.serverId == CloudApps.origin(server) && it.username == loginName
            }
            val id = existing?.id ?: "cloud-" + (CloudApps.origin(server) ?: server).filter { it.isLetterOrDigit() }.take(40) + "-" + loginName.filter { it.isLetterOrDigit() }.take(16)
            // Any product other than a case-insensitive "ownCloud" is titled Nextcloud.
            val title = if (product.equals("ownCloud", true)) "ownCloud" else "Nextcloud"
            // An unparsable server address leaves the host empty, for example giving the label
            // "Nextcloud ()".
            val host = runCatching { URI(server).host }.getOrNull().orEmpty()
            // Only a non-cloud source that started the sign-in names the label, as in "Nextcloud
            // on Home".
            val parent = from?.let { cfg.source(it) }?.takeIf { !it.isCloud }
            val label = parent?.let { "$title on ${it.serverName}" } ?: "$title ($host)"
            // An existing account keeps its folder, so signing in again does not move local files.
            val serverDir = existing?.folder ?: StorageLayout.uniqueServerDir(label, cfg.sources.map { it.folder })
            val source = PcSource(
                id = id, serverId = CloudApps.origin(server) ?: server, serverName = label,
                username = loginName, person = loginName, keyUser = loginName, api = server,
                primaryDav = dav, dav = dav, addresses = routes, pins = existing?.pins.orEmpty() + pins,
                folder = serverDir, addedFrom = from ?: existing?.addedFrom,
                kind = PcSource.CLOUD, product = title,
            )
            // The app password goes to the keys store, not into the config, keyed by the source
            // id.
            keys.put(id, appPassword)
            made = source
            // Read from cfg before it is replaced, so the pairs saved earlier are still visible
            // here.
            val keptPairs = cfg.pairsOf(id)
            val newPairs = own.map { f -> pairFor(f.name, id, serverDir, computer) }
            // The source replaces any with the same id. This source's pairs are rebuilt from the
            // listed folders: a pair whose id was already saved keeps its settings but takes the
            // new name, and pairs for folders no longer listed are dropped.
            cfg.copy(
                sources = cfg.sources.filter { it.id != id } + source,
                pairs = cfg.pairs.filter { it.source != id } + newPairs.map { p ->
                    keptPairs.firstOrNull { it.id == p.id }?.copy(name = p.name) ?: p
                },
            )
        }
        // made is assigned inside the update lambda above.
        return Outcome.Done(made!!)
    }

    /** A two-way pair for one server folder, stored under the server's own folder on this computer. */
    fun pairFor(name: String, source: String, serverDir: String, computer: String): FolderPair {
        // Starts from the suggested defaults, then forces a two-way, enabled pair.
        val suggested = FolderDefaults.suggest(ServerFolder(name, null), computer, source)
        // The remote path is the folder name under the account root, for example "Photos" becomes
        // "/Photos".
        return suggested.copy(
            remotePath = "/$name", kind = FolderKind.OTHER, direction = SyncDirection.TWO_WAY,
            local = LocalTarget.Path(PcFolders.downInto(FolderKind.OTHER, serverDir, name, false, paths).path),
            enabled = true,
        )
    }

    companion object {
        fun offers(source: PcSource?, all: List<PcSource>): List<LpFileApp> {
            // An unknown source id offers nothing.
            if (source == null) return emptyList()
            // Each added cloud source is described by its server id, every route URL plus its DAV
            // addresses, and the source it was added from, so CloudApps can leave out apps already
            // added.
            return CloudApps.offers(
                LpBox.decode(source.box),
                all.filter { it.isCloud }.map { CloudApps.Added(it.serverId, it.addresses.map { a -> a.url } + listOfNotNull(it.primaryDav, it.dav), it.addedFrom) },
            )
        }
    }
}
