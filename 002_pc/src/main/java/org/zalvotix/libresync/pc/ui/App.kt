/*
 * The window's router: draws the page PcApp's screen names (Welcome, add a server, Found, Home,
 * Settings, one server's folders) and, over it, the prompts PcApp raises: trust a fingerprint,
 * a cloud password, a browser sign-in in progress.
 */
package org.zalvotix.libresync.pc.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

@Composable
fun App(app: PcApp) {
    MaterialTheme(darkColorScheme(primary = Lp.cyan, background = Lp.background, surface = Lp.card,
        onSurface = Lp.ink, onBackground = Lp.ink)) {
        when (val s = app.screen) {
            PcApp.Screen.Welcome -> Welcome(app)
            is PcApp.Screen.Found -> { app.pickKind = false; Found(app, s.sourceId) }
            PcApp.Screen.Home, is PcApp.Screen.Add -> if (app.pickKind) AddServer(app) else Home(app)
            PcApp.Screen.Settings -> Settings(app)
            is PcApp.Screen.Server -> ServerFolders(app, s.sourceId)
        }
        Prompts(app)
    }
}

/** Nothing connected yet: the desktop app's accounts, then the other ways in. */
@Composable
private fun Welcome(app: PcApp) {
    LaunchedEffect(Unit) { app.lookForApp() }
    Frame("Welcome to LibreSync", sub = "Sync folders between this computer and your server.") {
        Working(app)
        app.choices?.forEach { (sock, c) -> LpCard { with(WelcomeChoiceContent(c, app, sock)) { invoke() } } }
        if (app.asked && app.choices.isNullOrEmpty()) LpCard { WelcomeOpenZalvoTix(app, this) }
        PairWithCode(app)
        CloudAddress(app)
    }
}

/** "Add a server": the file apps the servers offer, a cloud address, or a pairing code. */
@Composable
private fun AddServer(app: PcApp) {
    Frame("Add a server", back = { app.pickKind = false }) {
        Working(app)
        for (s in app.cfg.sources.filter { !it.isCloud }) {
            for (f in app.offers(s.id)) LpCard { with(AddServerCardContent(f, app, s, app.busy == null)) { invoke() } }
        }
        CloudAddress(app)
        PairWithCode(app)
    }
}

@Composable
private fun CloudAddress(app: PcApp) {
    val address = remember { mutableStateOf("") }
    LpCard { AddServerContent(app, app.busy == null, null, address)(this) }
}

/** One server's folders, each with its switch. */
@Composable
private fun ServerFolders(app: PcApp, sourceId: String) {
    val s = app.cfg.source(sourceId) ?: run { app.screen = PcApp.Screen.Home; return }
    val pairs = app.cfg.pairsOf(sourceId)
    Frame(sectionName(s), back = { app.screen = PcApp.Screen.Home }, sub = s.serverName) {
        SyncAll(app, pairs)
        for (p in pairs) FolderChoice(app, p, canOpen = true)
    }
}

/** What is being done, and what went wrong last. */
@Composable
private fun ColumnScope.Working(app: PcApp) {
    app.busy?.let {
        Line(it, Lp.ink)
        LinearProgressIndicator(Modifier.testTag("busy"), color = Lp.cyan)
    }
    app.problem?.let { Note(it, Lp.red) }
}

@Composable
private fun Prompts(app: PcApp) {
    app.askTrust?.let { (fp, address, _) ->
        LpDialog("Trust this server?", onDismiss = { app.askTrust = null }, icon = LpIcons.key,
            confirm = { PillButton("Trust", LpIcons.check, { app.trust(fp) }, Modifier.testTag("trust")) }) {
            Text("${address.ifBlank { "The server" }} shows this fingerprint. Trust it only if your server shows the same:\n\n$fp",
                color = Lp.ink)
        }
    }
    app.askPassword?.let { ask ->
        var user by remember(ask) { mutableStateOf("") }
        var password by remember(ask) { mutableStateOf("") }
        LpDialog("Sign in to ${ask.product ?: "your server"}", onDismiss = { app.cancelCloud() }, icon = LpIcons.signIn,
            confirm = {
                PillButton("Sign in", LpIcons.arrowRight, { app.cloudPassword(ask.server, user, password) },
                    Modifier.testTag("cloud-sign-in"), enabled = user.isNotBlank() && password.isNotEmpty() && app.busy == null)
            }) {
            Column {
                Line(ask.why, maxLines = 3)
                Spacer(Modifier.height(8.dp))
                LpField("User name", user, { user = it }, Modifier.testTag("cloud-user"))
                LpField("App password", password, { password = it }, Modifier.testTag("cloud-password"))
                app.problem?.let { Note(it, Lp.red) }
            }
        }
    }
    app.cloudWaiting?.let { words ->
        LpDialog("Waiting for your browser", onDismiss = { app.cancelCloud() }, dismissible = false, icon = LpIcons.external,
            confirm = { PillButton("Cancel", null, { app.cancelCloud() }, Modifier.testTag("cloud-cancel"), PillStyle.OUTLINED) }) {
            Text(words, color = Lp.ink)
        }
    }
}
